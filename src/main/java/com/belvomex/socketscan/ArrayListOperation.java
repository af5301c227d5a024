package com.belvomex.socketscan;

import java.util.ArrayList;

/**
 * This class is a small wrapper around the ArrayList list to simplify its transmission between activities
 */
public class ArrayListOperation extends ArrayList<Operation>
{
	/**
	 * generated id
	 */
	private static final long serialVersionUID = 1L;
}
