/**
 * Builds text in one reusable, growable char array; reset keeps the array, so capacity carries
 * across uses. Each append calls ensureCapacity first, then writes at length and advances it;
 * numbers are written right to left into space reserved in advance.
 */
public final class FastStringBuilder {
	private char[] buffer;
	private int length;

	public FastStringBuilder(int initialCapacity) {
		// Zero or negative sizes become 1, since new char[] would throw on a negative size.
		this.buffer = new char[initialCapacity > 0 ? initialCapacity : 1];
	}

	public FastStringBuilder reset() {
		this.length = 0;
		return this;
	}

	public int length() {
		return this.length;
	}

	public char charAt(int idx) {
		return this.buffer[idx];
	}

	public FastStringBuilder append(String str) {
		if (str == null) {
			str = "null";
		}

		this.ensureCapacity(this.length + str.length());
		str.getChars(0, str.length(), this.buffer, this.length);
		this.length += str.length();
		return this;
	}

	public FastStringBuilder appendChar(char c) {
		this.ensureCapacity(this.length + 1);
		this.buffer[this.length++] = c;
		return this;
	}

	public FastStringBuilder appendInt(int value) {
		return this.appendNumber(value, false);
	}

	public FastStringBuilder appendLong(long value) {
		return this.appendNumber(value, false);
	}

	public FastStringBuilder appendLongGrouped(long value) {
		return this.appendNumber(value, true);
	}

	private FastStringBuilder appendNumber(long value, boolean grouped) {
		int negative = value < 0L ? 1 : 0;
		// Digits are taken from the negated magnitude so Long.MIN_VALUE is handled too
		long magnitude = negative != 0 ? value : -value;
		int digits = 1;

		for (long rest = magnitude; rest <= -10L; rest /= 10L) {
			++digits;
		}

		// This reserves one sign slot and one separator per full group of three after the first,
		// so 1234567 grouped reserves 7 + 2 = 9 chars.
		int total = digits + (negative != 0 ? 1 : 0) + (grouped ? (digits - 1) / 3 : 0);

		this.ensureCapacity(this.length + total);
		int end = this.length + total;
		int pos = end;

		int count = 0;

		do {
			// magnitude is never positive, so magnitude % 10 lies in -9..0 and 48 minus it is the
			// ASCII code of '0'..'9'; this puts '.' after every third digit while digits remain,
			// giving 1.234.567.
			this.buffer[--pos] = (char) (48L - magnitude % 10L);
			magnitude /= 10L;
			++count;
			if (grouped && count > 0 && count % 3 == 0 && magnitude != 0L) {
				this.buffer[--pos] = 46;
			}
		} while (magnitude != 0L);

		if (negative != 0) {
			this.buffer[--pos] = 45;
		}

		this.length = end;
		return this;
	}

	private void ensureCapacity(int required) {
		if (required <= this.buffer.length) {
			return;
		}

		int newCapacity;
		// The array doubles, or grows to exactly the required size when doubling is too small;
		// only the first length chars are copied.
		if ((newCapacity = this.buffer.length * 2) < required) {
			newCapacity = required;
		}

		char[] newBuffer = new char[newCapacity];
		System.arraycopy(this.buffer, 0, newBuffer, 0, this.length);
		this.buffer = newBuffer;
	}
}
