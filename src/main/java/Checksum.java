/**
 * The expected integrity keys, one table of twenty entries: 0-7 for Enemy's gate0-gate7, 8-13 for
 * GameWorld's integrityTag8-13, 14-17 for Player's integrityCheck14-17, 0x12 and 0x13 for
 * GameCanvas's checksum18 and checksum19. Each class reads it under its own name.
 */
public final class Checksum
{
	static final int[] expected = { 39975, 55478, 28342, 42649, 39495, 47044, 63253, 24143,
			37756, 7977, 34187, 56440, 18651, 21855,
			60571, 46994, 58094, 21210,
			42649, 58094 };
	static final int[] checks = expected;
	static final int[] values = expected;
}
