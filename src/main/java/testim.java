/**
 * Prints 234, 64 and 170 in binary, with 64 padded to eight digits.
 */
public class testim {
    public static void main(final String[] args) {
        System.out.println(Integer.toBinaryString(234));
        System.out.println("0"+Integer.toBinaryString(64));
        System.out.println(Integer.toBinaryString(170));
    }
}
