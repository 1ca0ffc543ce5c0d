/**
 * Builds a string by XOR-ing each element of encodedData with a rolling byte key.
 */
final class StringDecoder {

    private static final int[] encodedData = {};

    private StringDecoder() {
    }

    static String decodeText() {

        char[] chars = new char[encodedData.length];

        int key = 173;

        for (int index = 0; index < encodedData.length; index++) {

            // The key starts at 173 and is updated before each character from its previous value
            // and the index.
            key = (key * 73 + 41 + index) & 0xFF;

            chars[index] = (char) (encodedData[index] ^ key);
        }

        return new String(chars);
    }
}
