/*
 * Plain record for one file browser entry, with counts that start at zero; the icon depends only
 * on IsDirectory.
 */
package com.belvomex.socketscan;

public class FileInfo
{
	public String Name;
	public boolean IsDirectory;
	public int FileCount;
	public int FolderCount;
	public String Path;
	public FileInfo()
	{
		IsDirectory = false;
		FileCount = 0;
		FolderCount = 0;
	}

	public int getIconResourceId()
	{
	    if (IsDirectory)
	    {
	        return R.drawable.folder;
	    }

	    return R.drawable.doc;
	}
}
