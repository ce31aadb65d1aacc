/*
 * Signed fixed-point arithmetic on long values, where the low fractionBits bits hold the fraction
 * and the precision is one global setting that every method reads. setPrecision recomputes the
 * unit, mask, decimal scale and the pi and e constants, so a raw value made under one precision
 * reads as a different number after the precision changes. multiply and divide split off sign and
 * whole-number cases, then scale operands down when they near 63 bits and shift the result back.
 * sqrt, sin, cos and the rounding helpers are built on those two.
 */
package app.sprite;

import java.util.Random;

public abstract class FixedMath {

    /**
     * Number of fraction bits; valid range is 0 to 24.
     */
    private static int fractionBits = 24;
    private static int decimalDigits = 8;

    /**
     * The fixed-point value of 1, equal to 1 << fractionBits.
     */
    private static long one;
    /**
     * Low fractionBits bits set, used to test whether a value has a fractional part.
     */
    private static long mask = 0xffffff;
    /**
     * 10 raised to decimalDigits, used by parse to turn decimal fraction digits into a fraction.
     */
    private static long decimalScale = 100000000;
    /**
     * How far the 24-bit constants must be shifted right to match the current precision.
     */
    private static long extraShift = 0;
    private static long piFixed;
    private static long[] powersOfE;

    public static long pi;
    public static long e;

    private static Random random;

    static {
        one = 0x1000000;
        piFixed = 52707178L;
        powersOfE = new long[] { one, 45605201L, 123967790L, 336979391L, 916004956L };
        pi = piFixed;
        e = powersOfE[1];

        // Must run after the constants above are set, since pi and e are derived from
        // them. The default precision is 16 fraction bits.
        setPrecision( 16 );
        random = new Random();
    }

    private FixedMath() {
    }

    /**
     * Values outside 0..24 leave every setting unchanged and return the current decimalDigits.
     */
    public static int setPrecision(int precision) {
        if ( ( precision > 24 ) || ( precision < 0 ) )
            return decimalDigits;

        fractionBits = precision;
        one = 1L << precision;
        extraShift = 24 - precision;
        decimalDigits = 0;
        decimalScale = 1;
        mask = one - 1;
        pi = piFixed >> extraShift;
        e = powersOfE[1] >> extraShift;

        // Counts the decimal digits of one. At precision 16, one is 65536, which needs five
        // divisions to reach zero, giving decimalDigits 5 and decimalScale 100000.
        long x = one;
        while ( x != 0 ) {
            x /= 10;
            decimalDigits++;
            decimalScale *= 10;
        }

        return decimalDigits;
    }

    /**
     * Adds one half and then drops the fraction, working on the magnitude so negative values round
     * symmetrically. At precision 16, 1.7 is 111411; adding 32768 gives 144179, and shifting by 16
     * gives 2.
     */
    public static long roundToInt(long a) {
        if ( a < 0 )
            return -( roundToDigits( -a, 0 ) >> fractionBits );
        else
            return roundToDigits( a, 0 ) >> fractionBits;
    }

    public static long fromInt(long x) {
        return ( x << fractionBits );
    }

    /**
     * A leading minus is skipped and applied to the result at the end. With no dot, decimals stays
     * "-1", so d becomes 0 and only the whole part counts.
     */
    public static long parse(String str) {
        int head = 0;
        if ( str.charAt( 0 ) == '-' )
            head = 1;

        String decimals = "-1";
        int dot = str.indexOf( '.' );
        if ( dot >= 0 ) {
            decimals = str.substring( dot + 1, str.length() );
            // Pads or cuts the fraction digits to exactly decimalDigits so dividing by
            // decimalScale yields the fraction. With five digits, ".25" becomes 25000.
            while ( decimals.length() < decimalDigits ) {
                decimals += '0';
            }
            if ( decimals.length() > decimalDigits )
                decimals = decimals.substring( 0, decimalDigits );
        }
        else
            dot = str.length();

        long w = 0;
        if ( head != dot )
            w = Long.parseLong( str.substring( head, dot ) );

        long d = Long.parseLong( decimals ) + 1;
        long ans = ( w << fractionBits ) + ( ( d << fractionBits ) / decimalScale );

        if ( head == 1 )
            return -ans;
        else
            return ans;
    }

    public static long max(long a, long b) {
        return a >= b ? a : b;
    }

    /**
     * Returns a plus half a unit of the requested decimal place, signed like a; truncating is left
     * to the caller. numDigits 0 adds 5/10, and numDigits 2 adds 5/1000.
     */
    public static long roundToDigits(long a, int numDigits) {
        long roundUp = 10;
        for ( int i = 0; i < numDigits; i++ )
            roundUp *= 10;
        roundUp = divide( fromInt( 5 ), fromInt( roundUp ) );

        if ( a < 0 )
            roundUp = -roundUp;

        return a + roundUp;
    }

    public static long multiply(long f1, long f2) {
        boolean neg = false;
        int shift = fractionBits;
        long allbits = mask;

        // If either operand has no fraction bits, its whole part times the other operand is exact
        // and needs no splitting.
        if ( ( f1 & allbits ) == 0 )
            return ( f1 >> shift ) * f2;

        if ( ( f2 & allbits ) == 0 )
            return ( f2 >> shift ) * f1;

        if ( ( f1 < 0 ) && ( f2 > 0 ) || ( f1 > 0 ) && ( f2 < 0 ) )
            neg = true;

        if ( f1 < 0 )
            f1 = -f1;

        if ( f2 < 0 )
            f2 = -f2;

        // Halves both operands until each fits below 2^(63 - shift), lowering shift to track the
        // bits given up.
        while ( max( f1, f2 ) >= ( 1L << ( 63 - shift ) ) ) {
            f1 >>= 1;
            f2 >>= 1;
            allbits >>= 1;
            shift--;
        }

        long fHi = f1 & ~allbits;
        long fLo = f1 & allbits;
        long gHi = f2 & ~allbits;
        long gLo = f2 & allbits;

        // Sums the four cross products of the high and low parts, then shifts left by the bits
        // given up. At precision 16, 1.5 times 2.5 gives 131072 + 16384 + 32768 + 65536 = 245760,
        // which is 3.75.
        long ans = ( ( ( fHi >> shift ) * ( gHi >> shift ) << shift ) + ( fLo * gLo >> shift ) + ( fHi * gLo >> shift ) + ( fLo * gHi >> shift ) ) << ( fractionBits - shift );
        // A wrapped sign shows the product no longer fits in a long.
        if ( ans < 0 )
            throw new ArithmeticException( "Overflow" );

        if ( neg )
            return -ans;
        else
            return ans;
    }

    /**
     * A zero divisor reaches the whole-number branch, where Java's long division throws
     * ArithmeticException.
     */
    public static long divide(long dividend, long divisor) {
        boolean neg = false;
        int shift = fractionBits;

        if ( divisor == one )
            return dividend;

        // A whole-number divisor divides the raw dividend directly. At precision 16, 7.5 / 2 is
        // 491520 / 2 = 245760, which is 3.75.
        if ( ( divisor & mask ) == 0 )
            return dividend / ( divisor >> shift );

        if ( ( dividend < 0 ) && ( divisor > 0 ) || ( dividend > 0 ) && ( divisor < 0 ) )
            neg = true;

        if ( dividend < 0 )
            dividend = -dividend;

        if ( divisor < 0 )
            divisor = -divisor;

        // Keeps dividend << shift from overflowing; the bits dropped here are restored by the
        // final shift.
        while ( max( dividend, divisor ) >= ( 1L << ( 63 - shift ) ) ) {
            dividend >>= 1;
            divisor >>= 1;
            shift--;
        }

        long ans = ( dividend << shift ) / divisor << ( fractionBits - shift );

        if ( neg )
            return -ans;
        else
            return ans;
    }

    public static long abs(long a) {
        if ( a < 0 )
            return -a;
        else
            return a;
    }

    /**
     * Newton's method: each step averages x with a / x. Negative input throws, and zero returns at
     * once because it would divide by zero.
     */
    public static long sqrtWithIterations(long a, int iterations) {
        if ( a < 0 )
            throw new ArithmeticException( "Bad Input" );
        if ( a == 0 )
            return 0;

        // The starting guess is (a + 1) / 2 in fixed point.
        long x = ( a + one ) >> 1;
        for ( int i = 0; i < iterations; i++ )
            x = ( x + divide( a, x ) ) >> 1;

        if ( x < 0 )
            throw new ArithmeticException( "Overflow" );

        return x;
    }

    public static long sqrt(long x) {
        return sqrtWithIterations( x, 24 );
    }

    public static long sin(long originalAngle) {
        // Converts radians to degrees, then reduces the angle into 0..360, wrapping negatives
        // upward.
        long angle = multiply( originalAngle, divide( fromInt( 180 ), pi ) ) % ( fromInt( 360 ) );

        if ( angle < 0 ) {
            angle = fromInt( 360 ) + angle;
        }

        long conversionAngle = angle;
        // Folds the angle into -90..90 with matching sine. 120 becomes 60, and 300 becomes -60.
        if ( ( angle >= (fromInt(90)) ) && ( angle < (fromInt(270)) ) ) {   
           conversionAngle = (fromInt(180)) - angle;
        }
        else if ( ( angle >= (fromInt(270)) ) && ( angle < (fromInt(360)) ) ) {
            conversionAngle = -((fromInt(360)) - angle);
        }

        // Divides by a plain integer, so the result is the fixed-point fraction of 90 degrees,
        // from -1 to 1.
        long angleTo90 = conversionAngle / 90;

        // Odd polynomial approximation evaluated in Horner form.
        long angleTo90Squared = multiply( angleTo90, angleTo90 );
        // The coefficients are shifted by extraShift to match the current precision.
        long sinValue = multiply( multiply( multiply( multiply( ( -73190 >> extraShift ), angleTo90Squared ) + ( 1333581 >> extraShift ), angleTo90Squared ) - ( 10836755 >> extraShift ), angleTo90Squared ) + ( 26353564 >> extraShift ), angleTo90 );
        return sinValue;
    }

    public static long cos(long a) {
        // cos(a) is computed as sin(pi/2 - a).
        return sin( ( pi / 2 ) - a );
    }

    public static long toRadians(int degrees) {
        // An int multiplied by a long gives a long, so the result is fixed-point radians.
        return ( degrees * pi ) / 180;
    }
}
