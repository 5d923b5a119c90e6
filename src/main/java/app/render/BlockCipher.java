package app.render;

/**
* base interface for a symmetric key block cipher.
*/
public interface BlockCipher
{
    public int getBlockSize();

    /**
     * Direction is chosen by forEncryption; params carries the key material.
     */
    public void init(boolean forEncryption, CipherParameters params);

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff);

    public String getAlgorithmName();

    public void reset();
}
