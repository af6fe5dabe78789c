package ru.selrovan.smpp;

/**
 * Информация о принадлежности сообщения к блоку SAR.
 */
public class ConcatInfo {
    /**
     * TYPE_INVALID_MR is only the field default. setType rejects it, so a constructed instance is
     * always 8-bit or 16-bit.
     */
    public static final int TYPE_INVALID_MR = -1;
    public static final int TYPE_8BIT_MR = 0;
    public static final int TYPE_16BIT_MR = 1;
    /**
     * Идентификатор блока SAR.
     */
    int mr;
    /**
     * Общее количество сообщений в SAR блоке.
     */
    int total;
    /**
     * Номер текущего сообщения в SAR блоке.
     */
    int seq;
    /**
     * Тип message reference: 8-ми битный или 16-ти битный.
     */
    int type = TYPE_INVALID_MR;

    public ConcatInfo(int mr, int total, int seq, int type) {
        this.mr = mr;
        this.total = total;
        this.seq = seq;
        setType(type);
    }

    /**
     * Разбор массива в котором ожидаются данные об SAR блоке.
     *
     * @param data   массив из ко торого следует произвести извлечение.
     * @param tagpos позиция тега в массиве, с которого следует извлекать данные.
     * @param udhlen длина UDH
     * @return ConcatInfo или null если данных об SAR нет.
     */
    public static ConcatInfo parse(byte[] data, int tagpos, int udhlen) {
        // Walks the UDH information elements: a tag byte, a length byte, then that many bytes. The
        // step is 2+length, so an element at 1 with length 3 moves to 6. udhlen bounds the
        // absolute position, and the first concat element found is returned.
        for (; tagpos < udhlen && tagpos < data.length; tagpos += 2 + (data[tagpos + 1] & 0xff)) {
            if (data[tagpos] == 0) {
                // Tag 0 must have length 3 (reference, total, sequence). Any other length throws.
                if (data[tagpos + 1] == 3) {
                    return new ConcatInfo(data[tagpos + 2] & 0xff, data[tagpos + 3] & 0xff, data[tagpos + 4] & 0xff, TYPE_8BIT_MR);
                } else {
                    throw new IllegalArgumentException("Invalid len:" + (data[tagpos + 1] & 0xff) + " of 8bit contcat info tag");
                }
            } else if (data[tagpos] == 8) {
                if (data[tagpos + 1] == 4) {
                    // The 16-bit reference is big-endian: bytes 0x12 0x34 give 0x1234.
                    return new ConcatInfo((data[tagpos + 2] & 0xff) << 8 | (data[tagpos + 3] & 0xff), data[tagpos + 4] & 0xff, data[tagpos + 5] & 0xff, TYPE_16BIT_MR);
                } else {
                    throw new IllegalArgumentException("Invalid len:" + (data[tagpos + 1] & 0xff) + " of 16bit contcat info tag");
                }
            }
        }
        return null;
    }

    /**
     * Writes a whole element at start. data needs 5 free bytes for the 8-bit form and 6 for the
     * 16-bit form. In the 8-bit form only the low byte of mr is kept.
     */
    public void getBytes(byte[] data, int start) {
        if (type == TYPE_8BIT_MR) {
            data[start++] = 0;
            data[start++] = 3;
            data[start++] = (byte) mr;
        } else {
            data[start++] = 8;
            data[start++] = 4;
            data[start++] = (byte) (mr >> 8);
            data[start++] = (byte) (mr & 0xff);
        }

        data[start++] = (byte) total;
        data[start] = (byte) seq;
    }

    public byte[] getBytes() {
        // 5 bytes is tag + length + three 1-byte fields. The 16-bit reference adds one byte.
        byte[] data = new byte[(type == TYPE_8BIT_MR) ? 5 : 6];
        getBytes(data, 0);
        return data;
    }

    public int getMr() {
        return mr;
    }

    public void setMr(int mr) {
        this.mr = mr;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        if (type == TYPE_8BIT_MR || type == TYPE_16BIT_MR) {
            this.type = type;
        } else {
            throw new IllegalArgumentException("Invalid concat info type: " + type);
        }
    }
}
