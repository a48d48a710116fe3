/*
 * Splits CSS text into tokens one at a time: each nextToken() call sets tokenType, tokenText and
 * numberValue and returns the type. A one-character lookahead sits in current. The value -99 marks
 * that character as consumed, so each branch can either keep the following character for the next
 * call or drop it. Comments, "//" lines and a '<' that does not start "<!--" produce no token, and
 * the main loop continues past them. Numbers are fixed-point scaled by 1000, names and strings
 * resolve backslash escapes through readEscape(), and the constructor reads the first token at
 * once.
 */
package unnamed;

public final class StyleTokenizer
{
    public int tokenType;         // current token type
    public String tokenText;      // token text/value
    public int numberValue;       // numeric value (fixed-point, x1000)
    public String origin;         // CSS source description
    private String text;          // input CSS string
    private int position;         // read position in input
    private int current;          // current character (-99 = need read, -1 = EOF)
    private int lineNumber;       // current line number

    // Token types
    //   -1  EOF              -9  number with unit
    //   -2  identifier      -10  url(...)
    //   -3  '@' keyword     -14  whitespace
    //   -4  string          -16  function name followed by '('
    //   -6  '#' name        -17  '~='
    //   -7  number          -18  '|='
    //   -8  percentage      -19  '<!--'
    //                       -20  '-->'
    // Any other value is the character code of a single-character token.

    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------
    public StyleTokenizer( String source, String input )
    {
        // -99 forces the first readChar(). The nextToken() call that follows leaves the first
        // token ready in the public fields.
        current = -99;
        origin = source;
        text = input;
        nextToken( false );
    }

    // -----------------------------------------------------------------------
    // nextToken -- main tokenizer
    // -----------------------------------------------------------------------
    public final int nextToken( boolean skipComments )
    {
        // Loops only for input that yields no token: comments, a dropped '<' sequence or a stray
        // "--".
        while ( true )
        {
            // Cleared on every pass so a token never inherits text or a number from the one
            // before.
            tokenText = "";
            numberValue = 0;

            if ( current == -99 )
                current = readChar();

            if ( current == -1 )
            {
                tokenType = -1;
                return -1;
            }

            if ( current <= 32 )
            {
                skipWhitespace();
                // When the argument is true, a whitespace run is returned as token -14; otherwise
                // it is skipped silently.
                if ( skipComments )
                    return (tokenType = -14);
                if ( current == -1 )
                {
                    tokenType = -1;
                    return -1;
                }
            }

            switch ( current )
            {
            case 45:    // '-'
                // prefix records whether a second '-' follows. "-->" gives -20, and a digit gives
                // a negated number ("-3" gives -3000). A "--" before a name terminator is dropped
                // and lexing restarts, while a lone '-' before one is token 45. Anything else
                // becomes an identifier such as "-moz" or "--x".
                current = readChar();
                String prefix = current == 45 ? "--" : "-";
                if ( current == 45 && (current = readChar()) == 62 )    // "-->"
                {
                    tokenType = -20;
                    tokenText = "-->";
                    current = readChar();
                    return -20;
                }
                if ( current >= '0' && current <= '9' )
                {
                    readNumber( false );
                    numberValue = -numberValue;
                    return tokenType;
                }
                // A third '-' restarts the loop with that '-' as the new first character.
                if ( current == '-' )
                    continue;
                if ( endsName( current ) )
                {
                    if ( prefix.length() > 1 )
                        continue;
                    tokenType = 45;
                    return 45;
                }
                tokenText = prefix + readName();
                tokenType = -2;
                return -2;

            case 34:    // '"'
                current = readChar();
                // readQuoted() stops at the matching quote, a line break or end of input and
                // discards the stop character, so an unterminated string ends at the line break.
                tokenText = readQuoted( '"' );
                tokenType = -4;
                return -4;

            case 39:    // '\''
                current = readChar();
                tokenText = readQuoted( '\'' );
                tokenType = -4;
                return -4;

            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // readNumber() sets tokenType itself to -7, -8 or -9, depending on what follows
                // the digits.
                readNumber( false );
                return tokenType;

            case 46:    // '.'
                // A '.' followed by a digit starts a fraction such as ".5" (500). Otherwise '.' is
                // its own token and the character just read stays as lookahead.
                current = readChar();
                if ( current >= '0' && current <= '9' )
                {
                    readNumber( true );
                    return tokenType;
                }
                tokenType = 46;
                return 46;

            case 124:    // '|'
                // "|=" is consumed whole by setting current to -99, while a plain '|' keeps the
                // next character as lookahead; '~' below works the same way.
                if ( (current = readChar()) == 61 )    // '='
                {
                    tokenType = -18;
                    current = -99;
                    return -18;
                }
                tokenType = 124;
                return 124;

            case 126:    // '~'
                if ( (current = readChar()) == 61 )    // '='
                {
                    tokenType = -17;
                    current = -99;
                    return -17;
                }
                tokenType = 126;
                return 126;

            case 35:    // '#'
                {
                    // The character right after '#' is always taken, then letters, digits, '-' and
                    // '_' follow. tokenText excludes the '#', so "#fff" gives "fff".
                    StringBuffer buf = new StringBuffer();
                    current = readChar();
                    do
                    {
                        buf.append( (char) current );
                        current = readChar();
                    }
                    while ( (current >= '0' && current <= '9') || (current >= 'a' && current <= 'z') ||
                            (current >= 'A' && current <= 'Z') || current == 45 || current == 95 );
                    tokenType = -6;
                    tokenText = buf.toString();
                    return -6;
                }

            case 47:    // '/'
                current = readChar();
                switch ( current )
                {
                // Scan until a '*' directly followed by '/', counting newlines; -99 then drops the
                // closing '/'. An unclosed comment runs to end of input.
                case 42:    // '*'
                    {
                        current = readChar();
                        int prev;
                        do
                        {
                            prev = current;
                            current = readChar();
                            if ( current == '\n' )
                                lineNumber++;
                        }
                        while ( current != -1 && (prev != '*' || current != '/') );
                        current = -99;
                        break;
                    }
                // The line break stays in current and is skipped as whitespace on the next pass.
                case 47:    // '/'
                    do
                    {
                        current = readChar();
                    }
                    while ( current != '\n' && current != 13 && current != -1 );
                    break;
                default:
                    // A lone '/' is a token, and the character after it stays as lookahead.
                    tokenType = 47;
                    return 47;
                }
                continue;
            case 60:    // '<'
                // Only "<!--" is a token. Otherwise the characters read are dropped, except that a
                // second '<' is kept so it can start "<!--" itself; e.g. "<a" yields no token for
                // either character.
                if ( (current = readChar()) == 33 && (current = readChar()) == '-' && (current = readChar()) == '-' )
                {
                    tokenText = "<!--";
                    current = readChar();
                    return (tokenType = -19);
                }
                if ( current != 60 )
                    current = -99;
                continue;
            case 64:    // '@'
                // tokenText holds the name without the '@', e.g. "@media" gives "media".
                current = readChar();
                tokenText = readName();
                tokenType = -3;
                return -3;
            default:
                // Single-character punctuation returns its own code as the type, e.g. ';' gives
                // 59.
                if ( "~|<>+*()[]{}.,;*:%=!@#".indexOf( (char) current ) != -1 )
                {
                    tokenType = current;
                    current = -99;
                    return tokenType;
                }

                tokenText = readName();
                // A name not followed by '(' is an identifier, with current left on the character
                // after it.
                if ( current != 40 )    // '('
                {
                    tokenType = -2;
                    return -2;
                }

                if ( tokenText.equals( "url" ) )
                {
                    // Whitespace after '(' is skipped. A quoted form strips the quotes.
                    // readQuoted() leaves current at -99 and skipWhitespace() treats -99 as
                    // whitespace, so spaces after the closing quote are passed and the final -99
                    // drops the next character, normally ')'. An unquoted form takes everything up
                    // to ')' verbatim, trailing spaces included.
                    current = readChar();
                    skipWhitespace();
                    switch ( current )
                    {
                    case 34:    // '"'
                        {
                            current = readChar();
                            tokenText = readQuoted( '"' );
                            skipWhitespace();
                            current = -99;
                            break;
                        }
                    case 39:    // '\''
                        current = readChar();
                        tokenText = readQuoted( '\'' );
                        skipWhitespace();
                        current = -99;
                        break;
                    default:
                        tokenText = readQuoted( ')' );
                        tokenType = -10;
                        return -10;
                    }
                    tokenType = -10;
                    return -10;
                }

                // Any other name followed by '(' is a function token with its name in tokenText,
                // and the '(' is consumed.
                tokenType = -16;    // '('
                current = -99;
                return -16;
            }
        }
    }

    // -----------------------------------------------------------------------
    // readName (identifier characters)
    // -----------------------------------------------------------------------
    private String readName()
    {
        StringBuffer buf = new StringBuffer();

        // do-while: the current character is always taken first, so callers enter with current on
        // the name's first character.
        do
        {
            if ( current == '\\' )
            {
                buf.append( readEscape() );
            }
            else
            {
                buf.append( (char) current );
                current = readChar();
            }
        }
        while ( !endsName( current ) );

        return buf.toString();
    }

    // Punctuation, whitespace, '/' and the end of input (-1 is also <= 32) end a name.
    private static boolean endsName( int c )
    {
        // The set is the same one the single-character branch of nextToken() checks.
        return c <= 32 || c == 47 || "~|<>+*()[]{}.,;*:%=!@#".indexOf( c ) != -1;
    }

    // -----------------------------------------------------------------------
    // skipWhitespace
    // -----------------------------------------------------------------------
    private void skipWhitespace()
    {
        // Stops at end of input. -99 also counts as whitespace here, so calling it after a -99
        // reset fetches the next character.
        while ( current <= 32 && current != -1 )
        {
            if ( current == '\n' )
                lineNumber++;
            current = readChar();
        }
    }

    // -----------------------------------------------------------------------
    // readQuoted (until delimiter or newline)
    // -----------------------------------------------------------------------
    private String readQuoted( char delim )
    {
        StringBuffer buf = new StringBuffer();

        while ( current != delim && current != -1 && current != 10 && current != 13 )
        {
            if ( current == 92 )
            {
                buf.append( readEscape() );
            }
            else
            {
                buf.append( (char) current );
                current = readChar();
            }
        }

        // The stop character is discarded, whether it was the delimiter, a line break or end of
        // input.
        current = -99;
        return buf.toString();
    }

    // -----------------------------------------------------------------------
    // readEscape (backslash escape sequence, up to 6 hex digits)
    // -----------------------------------------------------------------------
    private char readEscape()
    {
        // Entered with current on the backslash. Up to six hex digits are read, and result lags
        // one step so it holds the full value when a non-hex character ends the loop. Example:
        // "\41 " gives 0x41, 'A', and consumes the one space after the digits. With no digits the
        // escaped character itself is returned, e.g. "\;" gives ';'. The char cast keeps only the
        // low 16 bits.
        int count = 0;
        int value = 0;
        int result;

        while ( true )
        {
            result = value;
            current = readChar();
            if ( count >= 6 || ((current < '0' || current > '9') && (current < 'a' || current > 'f') &&
                                (current < 'A' || current > 'F')) )
            {
                break;
            }
            count++;
            value = (result << 4) + Character.digit( (char) current, 16 );
        }
        if ( count == 0 )
        {
            result = current;
            current = readChar();
        }
        else if ( current <= 32 )
        {
            current = readChar();
        }
        return (char) result;
    }

    // -----------------------------------------------------------------------
    // readNumber (fixed-point parsing)
    // -----------------------------------------------------------------------
    private void readNumber( boolean leadingDot )
    {
        long intPart = 0L;
        // fracDivisor stays 0 until a '.' is seen, then gains a factor of 10 per later digit.
        // Example: "12.5" gives intPart 125 and fracDivisor 10, so 125*1000/10 = 12500; "12" has
        // divisor 0 and gives 12000. A second '.' resets the divisor to 1.
        long fracDivisor = leadingDot ? 1L : 0L;

        do
        {
            if ( current == '.' )
                fracDivisor = 1L;
            else
            {
                intPart = intPart * 10L + (int) current - 48L;
                fracDivisor *= 10L;
            }
            current = readChar();
        }
        while ( (current >= '0' && current <= '9') || current == '.' );

        intPart *= 1000L;
        if ( fracDivisor != 0L )
            intPart /= fracDivisor;

        // Narrowing to int keeps only the low 32 bits, so scaled values past the int range wrap.
        numberValue = (int) intPart;

        if ( current == '%' )
        {
            tokenType = -8;    // percentage
            tokenText = "%";
            current = -99;
        }
        else if ( (current >= 'a' && current <= 'z') || (current >= 'A' && current <= 'Z') )
        {
            // Letters right after the number form the unit, e.g. "10px" gives type -9, value 10000
            // and text "px".
            StringBuffer buf = new StringBuffer();
            do
            {
                buf.append( (char) current );
                current = readChar();
            }
            while ( (current >= 'a' && current <= 'z') || (current >= 'A' && current <= 'Z') );
            tokenType = -9;    // dimension (unit)
            tokenText = buf.toString();
        }
        else
        {
            tokenType = -7;    // plain number
            tokenText = "";
        }
    }

    // -----------------------------------------------------------------------
    // readChar
    // -----------------------------------------------------------------------
    private int readChar()
    {
        if ( position >= text.length() )
        {
            // -1 marks end of input; it is also <= 32, which endsName() relies on.
            return -1;
        }
        return text.charAt( position++ );
    }
}
