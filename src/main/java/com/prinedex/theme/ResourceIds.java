package com.prinedex.theme;

/**
 * Integer resource IDs of the package.
 */
public final class ResourceIds 
{
	/**
	 * Empty ID class.
	 */
	public static final class EmptyIds {}
	
	/**
	 * Integer resource ID class.
	 */
	public static final class IntegerIdsB {
		
		/**
		 * Integer resource ID.
		 */
		public static int idA = 0x7F020000;
	}
	
	/**
	 * Integer resource ID class.
	 */
	public static final class IntegerIdsC {
		
		/**
		 * Integer resource ID.
		 */
		public static int idA = 0x7F030000;
	}

	/**
	 * Integer resource ID class.
	 */
	public static final class IntegerIdsD {

		/**
		 * Integer resource IDs.
		 */
		public static int idA = 0x7F040001;
		/**
		 * idB is numerically lower than idA in this class, so the ordering of names does not
		 * follow the ordering of values.
		 */
		public static int idB = 0x7F040000;
	}
}
