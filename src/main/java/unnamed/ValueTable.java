/*
 * Reads a table of stat entries, each a type byte and a definition string, parses each definition
 * into an int array and evaluates the arrays into values. Types 0 and 2 hold literal numbers, type
 * 1 holds none, and any other type holds a left-to-right arithmetic expression over literals and
 * stats. Stats are found by role through Roles.indexOfRole, and a negative index means the stat is
 * absent. When stat 13 evaluates to 2, values is shared through GameScreen.statValues.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class ValueTable
{
	public byte[] types;
	public String[] keys;
	public int[][] params;
	public int count;
	public int[] values;
	public int mode;
	public boolean relative = true;

	public ValueTable( DataInputStream dIn )
	{
		readFrom( dIn );
	}

	/**
	 * Keeps values in mode 2, where it may be the array held in GameScreen.statValues.
	 */
	public final void clear()
	{
		types = null;
		keys = null;
		params = null;
		if ( mode != 2 ) values = null;
	}

	private void readFrom( DataInputStream dIn )
	{
		try
		{
			// section header, ignored
			dIn.readByte();
			dIn.readByte();
			dIn.readByte();
			dIn.readByte();

			count = dIn.readShort();

			keys = new String[count];
			params = new int[count][];
			types = new byte[count];

			for ( int i = 0; i < count; i++ )
			{
				types[i] = dIn.readByte();
				keys[i] = StreamUtils.readString( dIn );
				params[i] = parseExpression( keys[i], types[i] );
			}

			values = new int[count];
			// Order matters: absolute evaluation fills values, linkSlots copies between roles, and
			// only then is mode read from stat 13.
			evaluate( values, false );
			linkSlots();

			int index;
			if ( ( index = Roles.indexOfRole( (byte) 13 ) ) >= 0 )
			{
				mode = values[index];
			}

			switch ( mode )
			{
				case 0:
				case 1:
					break;

				case 2:
					// mode 2 shares one value array with the game screen
					if ( GameScreen.statValues == null
					     && GameLoop.loaded )
					{
						// If a load is flagged but no shared array exists yet, this keeps calling
						// GameLoop.loadSaveData until one appears.
						while ( GameScreen.statValues == null )
						{
							GameLoop.loadSaveData();
						}
					}

					// The first mode 2 table publishes its own array; tables built afterwards drop
					// theirs and read and write the shared one.
					if ( GameScreen.statValues == null )
					{
						GameScreen.statValues = values;
					}
					else
					{
						values = GameScreen.statValues;
					}
					break;
			}
		}
		catch ( Exception e )
		{
			// A read or parse failure is printed and leaves the fields as far as they got.
			e.printStackTrace();
		}
	}

	public final void linkSlots()
	{
		// Copies stat 3 into stat 2 and stat 5 into stat 4 when the destination stat exists.
		int src = Roles.indexOfRole( (byte) 3 );
		int dst;
		if ( ( dst = Roles.indexOfRole( (byte) 2 ) ) >= 0 )
		{
			values[dst] = values[src];
		}

		src = Roles.indexOfRole( (byte) 5 );
		if ( ( dst = Roles.indexOfRole( (byte) 4 ) ) >= 0 )
		{
			values[dst] = values[src];
		}
	}

	/**
	 * With relative false every entry is set from its definition. With relative true only type 2
	 * entries add their second number, and only if the relative field allows it; expression
	 * entries are recomputed either way.
	 */
	public final void evaluate( int[] out, boolean relative )
	{
		for ( int i = 0; i < count; i++ ) evaluateEntry( i, out, relative );
	}

	private void evaluateEntry( int index, int[] out, boolean relative )
	{
		if ( params[index] == null ) return;

		if ( types[index] == 1 )
		{
			out[index] = 0;
			return;
		}

		if ( types[index] == 2 )
		{
			if ( relative )
			{
				if ( this.relative )
				{
					out[index] += params[index][1];
				}
			}
			else
			{
				out[index] = params[index][0];
			}

			return;
		}

		if ( types[index] == 0 )
		{
			if ( !relative )
			{
				out[index] = params[index][0];
			}

			return;
		}

		int pos = 0;
		final int length = params[index].length;
		// Evaluation runs strictly left to right, with no precedence. Example: "NL+2*3" parses to
		// 1,1, 5,5, 2,0, 7,7, 3,0; with stat 1 at 4 this gives (4+2)*3 = 18.
		int accumulated = resolveOperand( params[index][0], params[index][1] );
		pos += 2;

		int op = 0;

		if ( length == 2 )
		{
			out[index] = accumulated;
			return;
		}

		// pairs after the first operand: (op, op), (value, type)
		while ( pos < length )
		{
			final int operand = resolveOperand( params[index][pos + 2], params[index][pos + 3] );

			op = params[index][pos + 1];

			switch ( op )
			{
				case 5:
					accumulated += operand;
					break;

				case 6:
					accumulated -= operand;
					break;

				case 7:
					accumulated *= operand;
					break;

				case 8:
					// Integer division truncates toward zero, and a zero operand throws
					// ArithmeticException.
					accumulated /= operand;
					break;
			}

			pos += 4;
		}

		out[index] = accumulated;
	}

	/**
	 * Types 2 to 4 read the shared stats once they exist, and the table's own stats 1, 3 and 5
	 * before that.
	 */
	private int resolveOperand( int value, int type )
	{
		int index = 0;

		switch ( type )
		{
			case 0:
				return value;

			case 1:
				if ( ( index = Roles.indexOfRole( (byte) 1 ) ) < 0 ) return 0;
				return values[index];

			case 2:
				if ( GameScreen.statValues == null )
				{
					if ( ( index = Roles.indexOfRole( (byte) 1 ) ) < 0 ) return 0;
					return values[index];
				}
				return Roles.getLevel();

			case 3:
				if ( GameScreen.statValues == null )
				{
					if ( ( index = Roles.indexOfRole( (byte) 3 ) ) < 0 ) return 0;
					return values[index];
				}
				return Roles.getMaxLife();

			case 4:
				if ( GameScreen.statValues == null )
				{
					if ( ( index = Roles.indexOfRole( (byte) 5 ) ) < 0 ) return 0;
					return values[index];
				}
				return Roles.getMaxMagic();
		}

		// Any type outside 0 to 4 is treated as a literal.
		return value;
	}

	public final int getValue( byte stat )
	{
		int index = 0;
		if ( ( index = Roles.indexOfRole( stat ) ) >= 0 ) return values[index];
		return 0;
	}

	public final int getValueAt( int index )
	{
		if ( index < 0 || index >= values.length ) return 0;
		return values[index];
	}

	public final void setValue( byte stat, int value )
	{
		int index = 0;
		if ( ( index = Roles.indexOfRole( stat ) ) >= 0 ) values[index] = value;
	}

	/**
	 * Returns -1 if the stat is absent. Returns the index, leaving the value unchanged, if the
	 * result would drop below 0. Returns -2 once the delta is applied.
	 */
	public final int addValue( byte stat, int delta )
	{
		int index = 0;
		if ( ( index = Roles.indexOfRole( stat ) ) >= 0 )
		{
			// Example: with the stat at 3, a delta of -5 returns its index and changes nothing,
			// while a delta of -3 leaves it at 0 and returns -2.
			if ( values[index] + delta < 0 ) return index;
			values[index] += delta;
			return -2;
		}
		return -1;
	}

	public final String getKey( byte stat )
	{
		int index = 0;
		if ( ( index = Roles.indexOfRole( stat ) ) >= 0 ) return keys[index];
		return null;
	}

	// Encodes each token as two ints: operands as (value, type), operators as (code, code)
	private static int[] parseExpression( String definition, int mode )
	{
		// A null result makes evaluateEntry skip the entry, so that slot of out is left untouched.
		if ( mode == 1 ) return null;

		if ( mode == 2 )
		{
			// Type 2 is a comma-separated list: evaluation uses the first number as the absolute
			// value and the second as the relative step.
			final String[] numbers = StreamUtils.split( definition, ',' );
			final int[] result = new int[numbers.length];

			for ( int i = 0; i < numbers.length; i++ )
			{
				result[i] = Integer.parseInt( numbers[i] );
			}

			return result;
		}

		if ( mode == 0 )
		{
			final int[] result = new int[1];
			result[0] = Integer.parseInt( definition );
			return result;
		}

		final Vector tokens = new Vector();
		final StringBuffer current = new StringBuffer();
		int op = 0;
		Object o;

		for ( int i = 0; i < definition.length(); i++ )
		{
			op = definition.charAt( i );

			// Character codes 43, 45, 42 and 47 end the current token and later become operator
			// codes 5, 6, 7 and 8 in that order, which evaluateEntry applies as add, subtract,
			// multiply and divide.
			if ( op == 43
			     || op == 45
			     || op == 42
			     || op == 47 )
			{
				// The text before an operator is stored even when empty, so a leading or doubled
				// operator adds an empty token, which Integer.parseInt rejects.
				tokens.addElement( current.toString() );
				tokens.addElement( new Integer( op ) );
				current.setLength( 0 );
			}
			else current.append( definition.charAt( i ) );
		}

		if ( current.length() > 0 ) tokens.addElement( current.toString() );

		final int[] out = new int[tokens.size() << 1];

		int pos = 0;
		String token = null;

		for ( int i = 0; i < out.length; i += 2 )
		{
			o = tokens.elementAt( pos++ );

			if ( o instanceof String )
			{
				token = (String) o;

				// Named tokens become stat operands: NL reads stat 1, and HL, HH and HM read
				// Roles.getLevel, getMaxLife and getMaxMagic, falling back to this table's stat 1,
				// 3 or 5 as resolveOperand describes.
				if ( token.equals( "NL" ) )
				{
					out[i] = 1;
					out[i + 1] = 1;
				}
				else if ( token.equals( "HL" ) )
				{
					out[i] = 1;
					out[i + 1] = 2;
				}
				else if ( token.equals( "HH" ) )
				{
					out[i] = 3;
					out[i + 1] = 3;
				}
				else if ( token.equals( "HM" ) )
				{
					out[i] = 5;
					out[i + 1] = 4;
				}
				else
				{
					out[i] = Integer.parseInt( token );
					out[i + 1] = 0;
				}

				continue;
			}

			op = ( (Integer) o ).byteValue();

			if ( op == 43 )
			{
				out[i] = 5;
				out[i + 1] = 5;
			}
			else if ( op == 45 )
			{
				out[i] = 6;
				out[i + 1] = 6;
			}
			else if ( op == 42 )
			{
				out[i] = 7;
				out[i + 1] = 7;
			}
			else if ( op == 47 )
			{
				out[i] = 8;
				out[i + 1] = 8;
			}
		}

		tokens.removeAllElements();
		return out;
	}
}
