/*
 * Checks a sample user data header for a concatenation element, then parses it with ConcatInfo and
 * prints the reference, sequence, total and type it reports, or "null".
 */
import ru.selrovan.smpp.ConcatInfo;

public class TestCI {

    /* UDH of length 5 with an 8-bit reference concatenation element
       (reference 7, total 2, sequence 2), followed by UCS-2 text. */
    private static byte[] body = {
        5,0,3,7,2,2,4,60,4,64,4,60,4,64,4,60,4,64,4,60,4,64,0,46
    };

    private static boolean hasConcatInfo() {
        try {
            // Each element is an id byte, a length byte and data, so i advances by 2 plus that
            // length; here udhlen is 5, and body[1] is 0, so true returns at once.
            int i, udhlen = body[0] & 0xff;
            for (i=1; i<udhlen; i += 2+(body[i+1] & 0xff)) {
                if (body[i] == 0 || body[i] == 8) {
                    return true;
                }
            }
            return false;
        } catch (Throwable e) {
            System.err.println("Invalid udh in.");
            e.printStackTrace(System.err);
        }
        return false;
    }

    public static void main(String[] arguments) {
        System.out.println(hasConcatInfo());
        ConcatInfo ci = ConcatInfo.parse(body, 1, body[0] & 0xff);
        System.out.println(ci == null ? "null" : 
                           "CI mr="+ci.getMr()+"; seq="+ci.getSeq()+
                           "; total="+ci.getTotal()+"; type="+ci.getType());
    }
}
