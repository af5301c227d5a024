package com.belvomex.socketscan;

import java.util.ArrayList;

/**
 * This class is a small wrapper around the ArrayList<String> list to simplify its transmission between activities
 */
public class ArrayListString extends ArrayList<String>
{
    /**
     * generated id
     */
    private static final long serialVersionUID = 1L;
}
