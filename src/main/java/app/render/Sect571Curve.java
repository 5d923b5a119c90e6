/*
 * Defines a Koblitz curve over a 571-bit binary field with a = 0, b = 1 and cofactor 4. Its points
 * are Sect571Point objects and its coordinates Sect571FieldElement objects. cloneCurve builds a
 * fresh instance, and only coordinate system 6 is accepted. createLookupTable copies point
 * coordinates into one flat long array, and lookup rebuilds a point from it by reading every row.
 */
package app.render;

import java.math.BigInteger;

public final class Sect571Curve
extends Curve.BinaryCurve
{
    /**
     * Shared point with null coordinates, returned by getInfinity.
     */
    public Sect571Point infinity;

    public Sect571Curve()
    {
        super(571, 2, 5, 10);

        this.infinity = new Sect571Point(this, null, null);

        this.coefficientA = new Sect571FieldElement(BigInteger.valueOf(0));
        this.coefficientB = new Sect571FieldElement(BigInteger.valueOf(1));
        this.order = new BigInteger(1, HexDecoder.decode(
                "020000000000000000000000000000000000000000000000000000000000000000000000131850E1F19A63E4B391A8DB917F4138B630D84BE5D639381E91DEB45CFE778F637C1001"));
        this.cofactor = BigInteger.valueOf(4);
        // This is the only value that supportsCoordinateSystem accepts.
        this.coordinateSystem = 6;
    }

    @Override
    public final Curve cloneCurve()
    {
        return new Sect571Curve();
    }

    @Override
    public final boolean supportsCoordinateSystem(int coord)
    {
        switch (coord)
        {
            case 6:
                return true;
            default:
                return false;
        }
    }

    @Override
    public final FieldElement fromBigInteger(BigInteger x)
    {
        return new Sect571FieldElement(x);
    }

    @Override
    public final boolean isKoblitz()
    {
        return true;
    }

    @Override
    public final int getFieldSize()
    {
        return 571;
    }

    @Override
    public final CurvePoint getInfinity()
    {
        return this.infinity;
    }

    @Override
    public final CurvePoint createRawPoint(FieldElement mAffineX, FieldElement mAffineY)
    {
        return new Sect571Point(this, mAffineX, mAffineY);
    }

    @Override
    public final CurvePoint createRawPoint(FieldElement mAffineX, FieldElement mAffineY, FieldElement[] mZs)
    {
        return new Sect571Point(this, mAffineX, mAffineY, mZs);
    }

    @Override
    public final PointMultiplier createDefaultMultiplier()
    {
        // Matches isKoblitz returning true.
        return new KoblitzMultiplier();
    }

    @Override
    public final PointLookupTable createLookupTable(final CurvePoint[] mPoints, final int mLen)
    {
        // Each coordinate takes 9 longs (576 bits) in the table, enough for 571-bit limbs.
        final int FE_LONGS = 9;

        // Each row holds the x limbs followed by the y limbs, so row i starts at i × 18.
        final long[] mTable = new long[mLen * FE_LONGS * 2];
        {
            int mPos = 0;
            for (int i = 0; i < mLen; ++i)
            {
                CurvePoint mP = mPoints[i];

                LongArrays.copy(((Sect571FieldElement) mP.x).limbs, mTable, mPos);
                mPos += FE_LONGS;
                LongArrays.copy(((Sect571FieldElement) mP.y).limbs, mTable, mPos);
                mPos += FE_LONGS;
            }
        }

        return new PointLookupTable()
        {
            @Override
            public final int getSize()
            {
                return mLen;
            }

            // Selects the entry in constant time by masking every row
            @Override
            public final CurvePoint lookup(int index)
            {
                long[] mX = new long[FE_LONGS], mY = new long[FE_LONGS];
                int mPos = 0;

                // Every row is read whatever the index, so the work done does not depend on which
                // entry is chosen.
                for (int j = 0; j < mLen; ++j)
                {
                    // mCond is computed as an int and then widened: when j equals index, (0 − 1)
                    // >> 31 is −1 (all ones), and for index 2 and j 3, (1 − 1) >> 31 is 0, so only
                    // the matching row survives the AND.
                    long mCond = ((j ^ index) - 1) >> 31;
                    for (int f = 0; f < FE_LONGS; ++f)
                    {
                        mX[f] ^= mTable[mPos + f] & mCond;
                        mY[f] ^= mTable[mPos + FE_LONGS + f] & mCond;
                    }
                    mPos += (FE_LONGS * 2);
                }

                return Sect571Curve.this.createRawPoint(new Sect571FieldElement(mX), new Sect571FieldElement(mY));
            }
        };
    }
}
