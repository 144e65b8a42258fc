/*
 * Byte-stream XOR cipher with a 16-bit running key. Each byte is XORed with the key's high byte,
 * then the key is advanced from the ciphertext byte by a multiply-and-add step, so decryptBytes
 * mirrors encryptBytes and equal inputs and keys give equal output. The string helpers render
 * ciphertext as dash-separated hex and parse it back. The file helpers pass whole files, or lines
 * encoded by IniFile, through the same routines. A key of 0 leaves bytes unchanged.
 */
package app.rules;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class XorCipher
{
    public static short blockSize = 512;
    static short multiplier = (short)2003;
    static short increment = (short)1221;
    static short defaultKey = 16;

    /**
     * Bytes are written as lowercase hex without zero padding and joined by dashes, so 0x0A and
     * 0xFF give "a-ff". An empty array gives an empty string.
     */
    static String toHex(byte[] array)
    {
        String result = "";
        int len = array.length;
        if (len <= 0) return result;
        for (int i = 0; i < len; i++)
        {
            result += Integer.toHexString(array[i] & 0xff);
            if (i < len - 1) result += "-";
        }
        return result;
    }

    public static String encrypt(String text)
    {
        return encryptWithKey(text, defaultKey);
    }

    public static String encryptWithKey(String text, short key)
    {
        String result;
        try
        {
            // The hex is uppercased here; hexToBytes accepts either case and unpadded tokens.
            result = toHex(encryptBytes(text.getBytes("UTF-8"), key)).toUpperCase();
        }
        catch (Exception e)
        {
            // On failure the exception's message is returned in place of ciphertext.
            result = e.getMessage();
        }
        return result;
    }

    public static String decrypt(String source)
    {
        return decryptWithKey(source, defaultKey);
    }

    public static String decryptWithKey(String source, short key)
    {
        String result;
        try
        {
            // An empty source makes hexToBytes return null, so decryptBytes throws and the catch
            // below returns the exception's message.
            byte[] buf = decryptBytes(hexToBytes(source), key);
            result = new String(buf, "UTF-8");
        }
        catch (Exception e)
        {
            result = e.getMessage();
        }
        return result;
    }

    public static byte[] decryptBytes(byte[] arData, short key)
    {
        byte[] result = new byte[arData.length];
        int Key1 = key;
        for (int i = 0; i < arData.length; i++)
        {
            int X = arData[i] & 0xff;
            if (key != 0)
            {
                // Only the low 8 bits of this value reach the byte after the final mask, so in
                // effect the key's high byte is used.
                int K1hi = (Key1 >> 8) & 0xffff;
                int plain = X ^ K1hi;
                // the key advances with the encrypted byte
                Key1 = ((X + Key1) * multiplier + increment) & 0xffff;
                X = plain;
            }
            result[i] = (byte) (X & 0xff);
        }
        return result;
    }

    public static byte[] encryptBytes(byte[] arData, short key)
    {
        byte[] result = new byte[arData.length];
        int Key1 = key;
        for (int i = 0; i < arData.length; i++)
        {
            int X = arData[i] & 0xff;
            if (key != 0)
            {
                X = X ^ ((Key1 >> 8) & 0xffff);
                // X is already the ciphertext byte here, which lets decryptBytes rebuild the same
                // key sequence from its input.
                Key1 = ((Key1 + X) * multiplier + increment) & 0xffff;
            }
            result[i] = (byte) (X & 0xff);
        }
        return result;
    }

    public static List<String> readEncryptedLines(File file, short key)
            throws IOException
    {
        List<String> result = null;
        FileInputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(file.toString());
            // The buffer is sized to the file's length and passed to a single read call.
            byte[] buf = new byte[(int)file.length()];
            inputStream.read(buf);
            // The bytes are decrypted first and then split into lines, the reverse of
            // writeEncryptedLines.
            result = IniFile.decodeLines(decryptBytes(buf, key));
        }
        finally
        {
            if (inputStream != null)
                inputStream.close();
        }
        return result;
    }

    public static void encryptFile(File file, File outputFile, short key) throws IOException
    {
        FileInputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(file.toString());
            byte[] buffer = new byte[(int)file.length()];
            inputStream.read(buffer);
            buffer = encryptBytes(buffer, key);
            // The encrypted bytes go to outputFile through Utils.writeBytes, so the input file
            // stays as it was.
            Utils.writeBytes(outputFile.toString(), buffer);
        }
        finally
        {
            if (inputStream != null)
                inputStream.close();
        }
    }

    public static void writeEncryptedLines(File file, List<String> lines, short key)
            throws IOException
    {
        FileOutputStream outputStream = null;
        try
        {
            outputStream = new FileOutputStream(file.toString());
            // The lines are encoded to bytes and then encrypted, so readEncryptedLines with the
            // same key restores them.
            byte[] buffer = IniFile.encodeLines(lines);
            outputStream.write(encryptBytes(buffer, key));
        }
        finally
        {
            if (outputStream != null)
                outputStream.close();
        }
    }

    /**
     * Returns null for empty input. Each dash-separated token is parsed as base 16 and cut to its
     * low byte, so "1FF" becomes 0xFF. A token that is not hex throws NumberFormatException.
     */
    static byte[] hexToBytes(String source)
    {
        byte[] result = null;
        if (!Utils.isEmpty(source))
        {
            String[] hexStrings = source.split("-");
            result = new byte[hexStrings.length];
            for (int i = 0; i < hexStrings.length; i++)
            {
                int N = Integer.parseInt(hexStrings[i], 16);
                result[i] = (byte)(N & 0xff);
            }
        }
        return result;
    }
}
