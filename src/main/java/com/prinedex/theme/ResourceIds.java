package com.prinedex.theme;

/**
 * Integer resource IDs of the package.
 */
public final class ResourceIds 
{
	/**
	 * Attribute resource IDs; the package declares none.
	 */
	public static final class attr {}
	
	/**
	 * Drawable resource IDs.
	 */
	public static final class drawable {
		
		/**
		 * Integer resource ID.
		 */
		public static int idA = 0x7F020000;
	}
	
	/**
	 * Layout resource IDs.
	 */
	public static final class layout {
		
		/**
		 * Integer resource ID.
		 */
		public static int idA = 0x7F030000;
	}

	/**
	 * String resource IDs.
	 */
	public static final class string {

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
