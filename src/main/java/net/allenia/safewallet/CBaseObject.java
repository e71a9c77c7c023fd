/*
 * Base for the objects of the wallet file format, where each object is a header carrying a type
 * code and a payload size, followed by that payload. GetObjectFromStream reads a header and passes
 * the stream to the matching subclass constructor or to CCardPropertyFactory, stepping over the
 * payload of anything it cannot build. The static Write helpers emit a header sized for a string,
 * date or boolean and then the value itself. getUnEncryptedStreamFromStream turns an IV-prefixed
 * AES block into a readable decrypted stream, using the cipher shared through CAESAlgKey.
 */
package net.allenia.safewallet;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public abstract class CBaseObject {
    /**
     * These type codes are written into object headers and matched in GetObjectFromStream, so
     * changing a value changes how existing files are read.
     */
    public static class EFileObjectType {
        public static final int botCipherKey = 1;
        public static final int botEncryptedBlock = 2;
        public static final int botFolder = 3;
        public static final int botCard = 4;
        public static final int botCardProperty = 5;
        public static final int botGuid = 6;
        public static final int botSalt = 7;
        public static final int botModificationDate = 8;
        public static final int botModifiedSinceSync = 9;
        public static final int botPswdModifiedSinceLastSync = 10;
        public static final int botCaption = 11;
        public static final int botIconIndex = 12;
        public static final int botChildObjects = 13;
        public static final int botFoldingState = 14;
        public static final int botFavoriteCard = 15;
        public static final int botLastActiveItemGuid = 16;
        public static final int botAutoValidatePswd = 17;
        public static final int botPswdType = 18;
        public static final int botFolderWebsiteLogins = 21;
        public static final int botCardWebsiteLogin = 22;
        public static final int botCpWebsiteDomain = 23;
        public static final int botCpWebsiteURL = 24;
        public static final int botCpWebsiteUsername = 25;
        public static final int botCpWebsitePassword = 26;
        public static final int botFolderWebsiteIgnores = 27;
        public static final int botCardWebsiteIgnore = 28;
        public static final int botCpWebsiteUsernameElementID = 29;
        public static final int botCpWebsiteUsernameElementName = 30;
        public static final int botCpWebsitePasswordElementID = 31;
        public static final int botCpWebsitePasswordElementName = 32;
        public static final int botCpWebsiteLastLoginDate = 33;
        public static final int botCpString = 0x101;
        public static final int botCpNumeric = 0x102;
        public static final int botCpDate = 0x103;
        public static final int botCpTime = 0x104;
        public static final int botCpDateTime = 0x105;
        public static final int botCpUpperCaseString = 0x106;
        public static final int botCpPassword = 0x107;
        public static final int botCpWebAddress = 0x108;
        public static final int botCpEmail = 0x109;
        public static final int botCpPhoneNumber = 0x10A;
        public static final int botCpNote = 0x10B;
        /**
         * The card property codes 0x101 to 0x10B lie strictly between botCpItemsStart and
         * botCpItemsEnd.
         */
        public static final int botCpItemsStart = 0x100;
        public static final int botCpItemsEnd = 0x10C;
    }

    /**
     * Reads a 16-byte IV, then the remaining nObjectSize - 16 bytes of ciphertext into memory, and
     * wraps them in a decrypting stream. For an nObjectSize of 48 that is 16 bytes of IV and 32 of
     * ciphertext, so nObjectSize must be at least 16. On a GeneralSecurityException the method
     * returns null.
     */
    public static CswDataInputStream getUnEncryptedStreamFromStream(CswDataInputStream swiEncryptedStream,
                                                                    SecretKey oKey, int nObjectSize) throws IOException {
        byte[] bIv = new byte[CAESAlgKey.IV_SIZE];
        swiEncryptedStream.readFully(bIv);
        // The rest of the Object is encrypted with the AES key
        byte[] bEncryptedBytes = new byte[nObjectSize - bIv.length];
        swiEncryptedStream.readFully(bEncryptedBytes);
        ByteArrayInputStream bByteInputStream = new ByteArrayInputStream(
                bEncryptedBytes);
        CswDataInputStream iSwStream;
        try {
            CAESAlgKey.initCipher();
            AlgorithmParameterSpec aParamSpec = new IvParameterSpec(bIv);
            // The returned stream decrypts through the shared static cipher as it is read, so that
            // cipher must not be re-initialized for another object until this stream has been
            // read.
            CAESAlgKey.cipher.init(Cipher.DECRYPT_MODE, oKey, aParamSpec);
            CipherInputStream cipherInStream = new CipherInputStream(
                    bByteInputStream, CAESAlgKey.cipher);
            iSwStream = new CswDataInputStream(cipherInStream);
        } catch (GeneralSecurityException e) {
            Log.e("CBaseObject", e.toString() + e.getStackTrace());
            iSwStream = null;
        }
        return iSwStream;
    }

    /**
     * Reads one object and returns it. It returns null when the type is not one of those handled
     * below or the object could not be built, and in those cases the payload is skipped by the
     * header's size so the stream is left at the next header.
     */
    public static CBaseObject GetObjectFromStream(
            CswDataInputStream swiFile, SecretKey oKey)
            throws EAppErrors, IOException {
        CObjectHeader oHeader = CObjectHeader.LoadFromStream(swiFile);
        try {
            switch (oHeader.getType()) {
                case EFileObjectType.botFolder:
                    return new CFolder(swiFile, oKey);
                case EFileObjectType.botCard:
                    return new CCard(swiFile, oKey);
                case EFileObjectType.botCpString:
                case EFileObjectType.botCpNumeric:
                case EFileObjectType.botCpDate:
                case EFileObjectType.botCpTime:
                case EFileObjectType.botCpDateTime:
                case EFileObjectType.botCpUpperCaseString:
                case EFileObjectType.botCpPassword:
                case EFileObjectType.botCpWebAddress:
                case EFileObjectType.botCpEmail:
                case EFileObjectType.botCpPhoneNumber:
                case EFileObjectType.botCpNote:
                    // The factory may return null. The case then breaks out of the switch and the
                    // payload is skipped like an unknown type.
                    CCardProperty oCardProp = CCardPropertyFactory.GetPropertyFromStream(swiFile, oHeader.getType());
                    if (oCardProp != null) {
                        return oCardProp;
                    }
                    break;
                case CBaseObject.EFileObjectType.botFolderWebsiteLogins:
                    return new CFolderWebsiteLogins(swiFile, oKey);
                case CBaseObject.EFileObjectType.botCardWebsiteLogin:
                    return new CCardWebsiteLogin(swiFile, oKey);
                case CBaseObject.EFileObjectType.botFolderWebsiteIgnores:
                    return new CFolderWebsiteIgnores(swiFile, oKey);
                case CBaseObject.EFileObjectType.botCardWebsiteIgnore:
                    return new CCardWebsiteIgnore(swiFile, oKey);
            }
        } catch (EAppErrors e) {
            // Only the two init-from-stream failures are treated as skippable; any other
            // EAppErrors propagates to the caller.
            if (e.GetError() != EAppErrors.aeFAILD_TO_INIT_PROP_FROM_STREAM &&
                    e.GetError() != EAppErrors.aeFAILD_TO_INIT_FILEOBJECT_FROM_STREAM) {
                throw e;
            }
        }
        // Skip unknown objects
        swiFile.skipBytes(oHeader.getSize());
        return null;
    }

    /**
     * The header size is the string length times CHARACTER_SIZE plus STRING_LENGTH_CONTAINER_SIZE.
     * It must equal what writeString emits, because readers skip objects by this size. A null str
     * throws before anything is written.
     */
    static void WriteStringAndHeader(CswDataOutputStream swofile,
                                     String str, int nType) throws IOException, EAppErrors {
        CObjectHeader oHeader = new CObjectHeader(str.length() * CSafeWalletConsts.CHARACTER_SIZE
                + CSafeWalletConsts.STRING_LENGTH_CONTAINER_SIZE, nType);
        oHeader.SaveToFile(swofile);
        swofile.writeString(str);
    }

    /**
     * Date and boolean payloads have the fixed sizes DATE_SIZE and BOOL_SIZE.
     */
    static void WriteDateAndHeader(CswDataOutputStream swofile, Date dDate,
                                   int nType) throws IOException, EAppErrors {
        CObjectHeader oHeader = new CObjectHeader(CSafeWalletConsts.DATE_SIZE, nType);
        oHeader.SaveToFile(swofile);
        swofile.writeDate(dDate);
    }

    static void WriteBooleanAndHeader(CswDataOutputStream swofile,
                                      Boolean bBool, int nType) throws IOException, EAppErrors {
        CObjectHeader oHeader = new CObjectHeader(CSafeWalletConsts.BOOL_SIZE, nType);
        oHeader.SaveToFile(swofile);
        swofile.writeBoolean(bBool);
    }

    public abstract int getType();

    public abstract int getSize();

}
