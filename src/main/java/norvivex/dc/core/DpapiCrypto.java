/*
 * Encrypts and decrypts byte data through the Windows CryptProtectData and CryptUnprotectData
 * calls, bound with JNA, and also builds random hex strings. protect takes plain bytes and returns
 * an opaque protected blob. unprotect takes such a blob and returns the recovered bytes decoded as
 * UTF-8 text. Each call copies its input into native memory inside a DataBlob, lets the native
 * function fill a second DataBlob, and copies that result back into a Java array. A failed native
 * call surfaces as a RuntimeException.
 */
package norvivex.dc.core;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

public class DpapiCrypto {
    /**
     * JNA binding for the two Crypt32 functions. StdCallLibrary selects the Windows stdcall
     * convention, and INSTANCE loads the native library once, when the interface is first used.
     */
    public interface Crypt32Library extends StdCallLibrary {
        Crypt32Library INSTANCE = Native.load("Crypt32", Crypt32Library.class);

        boolean CryptProtectData(DataBlob dataIn, String szDataDescr, DataBlob optionalEntropy,
                                 Pointer pvReserved, Pointer pPromptStruct, int dwFlags, DataBlob pDataOut);

        boolean CryptUnprotectData(DataBlob dataIn, PointerByReference ppszDataDescr,
                                   DataBlob optionalEntropy, Pointer pvReserved, Pointer pPromptStruct,
                                   int dwFlags, DataBlob pDataOut);
    }

    /**
     * Mirrors the native blob structure: a 32-bit length followed by a pointer to the bytes.
     */
    public static class DataBlob extends Structure {
        public int size;
        public Pointer data;

        public DataBlob() {}

        /**
         * Copies buf into newly allocated native Memory, so the native call reads a stable copy;
         * buf must be non-null.
         */
        public DataBlob(byte[] buf) {
            try {
                this.size = buf.length;
                this.data = new Memory(buf.length);
                data.write(0, buf, 0, buf.length);
            } catch (NoSuchFieldError err) {
                err.printStackTrace();
            }
        }

        /**
         * JNA lays the fields out in this order, so it must match the native struct: size first,
         * then data.
         */
        protected List<String> getFieldOrder() {
            return Arrays.asList("size", "data");
        }
    }

    public byte[] protect(byte[] plainText) {
        DataBlob input = new DataBlob(plainText);
        DataBlob output = new DataBlob();

        // No description, no extra entropy, no prompt and flags 0 are passed, so unprotect must
        // also pass null entropy to reverse the result.
        boolean ok = Crypt32Library.INSTANCE.CryptProtectData(input, null, null, null, null, 0, output);
        if (ok) {
            // The native call sets output.size and output.data; the bytes are copied out of native
            // memory into a Java array.
            byte[] result = new byte[output.size];
            output.data.read(0, result, 0, result.length);
            return result;
        } else {
            throw new RuntimeException("1%yt^qq!");
        }
    }

    public String unprotect(byte[] protectedData) {
        DataBlob input = new DataBlob(protectedData);
        PointerByReference descRef = new PointerByReference();
        DataBlob output = new DataBlob();

        // descRef receives the description pointer from the native call. Entropy is null here to
        // match protect.
        boolean ok = Crypt32Library.INSTANCE.CryptUnprotectData(input, descRef, null, null, null, 0, output);
        if (ok) {
            byte[] result = new byte[output.size];
            output.data.read(0, result, 0, result.length);

            // The recovered bytes are read as UTF-8, so only data protected from UTF-8 encoded
            // text comes back as meaningful text.
            return new String(result, StandardCharsets.UTF_8);
        } else {
            throw new RuntimeException("@i../9)8&2rt");
        }
    }

    /**
     * Each random byte becomes exactly two lowercase hex digits, so the result has 2 × bytes
     * characters. For example, byte -1 masks to 255 and gives "ff", and byte 10 gives "a", padded
     * to "0a". An argument of 0 returns an empty string.
     */
    public static String randomHex(int bytes) {
        byte[] buf = new byte[bytes];
        SecureRandom random = new SecureRandom();
        random.nextBytes(buf);
        StringBuilder sb = new StringBuilder();
        for (byte b: buf) {
            String s = Integer.toHexString(0xFF & b);
            if (s.length() == 1) {
                sb.append('0');
            }
            sb.append(s);
        }
        return sb.toString();
    }
}
