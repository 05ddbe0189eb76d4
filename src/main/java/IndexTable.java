/**
 * Shares one int array of nineteen entries with implementing classes.
 */
interface IndexTable
{
	int[] indices = {
		6, 7, 1, 24, 18, 0, 20, 23, 25, 2, 8, 10, 11, 15, 17, 12, 13, 9, 3	};
}
