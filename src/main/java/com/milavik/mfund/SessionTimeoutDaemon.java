package com.milavik.mfund;

import com.milavik.ecomm.util.ClientCfg;

import java.io.File;
import java.util.Date;

/**
 * <p>Title: SessionTimeoutDaemon </p>
 * <p>Description: A daemon service program for mfund </p>
*/

// @header %PID%


public class SessionTimeoutDaemon
{
  public static final String Header = "%PID%";
  String[] dirList;
  File dirFile;
  String basePath = "";
  String fileExtension = ".ses";
  String imageDir = "";
  Date curDate;
  long curTime;
  boolean forceDelete;
  boolean imageDelete;

  /**
   * This is the main program for the SessionTimeoutDaemon class.
   * @param args
   * 		args[0] is the base path
   * 		args[1] is the file extension (optional)
   *    args[2] is either "F" (any case), forcing deletion of all matching files,
   *    		or otherwise the image directory (optional)
   *    args[3] is the image directory (optional), overriding args[2]
   *
   *    A non-empty image directory switches to image deletion.
   */

  public static void main(String[] args)
  {
    String fileExtension = ".ses";
    boolean forceDelete = false;
    String imageDir = "";
    
    if (args.length > 1)
    {
      fileExtension = args[1];
    }
    
    if (args.length > 2)
    {
    	// "F" sets only force; args[3] can still add an image directory on top of it.
    	if (args[2].toUpperCase().equals("F")) 
    	{
    		forceDelete = true;
    	} 
    	else
    	{
    		imageDir = args[2];
    	}
    }
    
    if (args.length > 3)
    {
    	imageDir = args[3];
    }
    
    // args[0] must be present.
    SessionTimeoutDaemon to = new SessionTimeoutDaemon(args[0], fileExtension, forceDelete, imageDir);
    to.purge();

  }

  public SessionTimeoutDaemon(String path, String fileExtension, boolean forceDelete, String imageDir)
  {
    this.fileExtension = fileExtension;
    this.forceDelete = forceDelete;
    this.basePath = path;
    if (!imageDir.equals("")) 
    {
    	this.imageDir = imageDir;
    	imageDelete = true;
    }
    dirFile = new File(path);
    dirList = dirFile.list();
    curDate = new Date();
    curTime = curDate.getTime();
  }

  public void purge()
  {
    // The base path does not exist or is not a directory
    if (null == dirList)
    {
      return;
    }
    for (int i = 0; i < dirList.length; i++)
    {
      try
      {
        File fanClient = new File(basePath + "/", dirList[i]);
        if (fanClient.isDirectory())
        {
          try
          {
            ClientCfg cfg = new ClientCfg(dirList[i], basePath + "/");
            long timeout = -1L;
            if (imageDelete)
            {
            	// imageTimeout is in hours; clients without it are skipped
            	try
            	{
            		// Hours to milliseconds, e.g. 24 gives 86,400,000 ms; any parse or lookup
            		// failure skips the whole client.
            		timeout = Long.parseLong (cfg.getCfgData("imageTimeout")) * 3600000L;
            	}
            	catch (Exception e)
            	{
            		// Inside the loop, this moves on to the next client directory.
            		continue;
            	}
            } else 
            {
            	// session timeout is in minutes
            	timeout = cfg.getSessionTimeout() * 60000L;
            }
            File sessionDir = null;
            if (imageDelete)
            {
            	sessionDir = new File( basePath + "/" + dirList[i] + "/", imageDir);
            } 
            else 
            {
            	sessionDir = new File( basePath + "/" + dirList[i] + "/", "sessions");	
            }
            String[] sessionFiles = sessionDir.list();

            deleteFiles(sessionFiles, sessionDir, timeout);
            
            File duplicateDir = new File( basePath + "/" + dirList[i] + "/", "loginChecker");
            if (duplicateDir.exists())
            {
            	// loginChecker uses the same timeout as the main directory, including the image
            	// timeout in image mode.
            	deleteFiles(duplicateDir.list(), duplicateDir, timeout);
            }
          }

          catch (Exception ex)
          {
            System.out.println("Warning:  " + ex.getMessage());
          }
        }
      }

      catch (Exception ex)
      {
        // Unlike the inner warning, this stops processing of all remaining clients.
        System.out.println("Exception caught in purge:  " + ex.getMessage());
        return;
      }
    }
  }

  private void deleteFiles(String[] sessionFiles, File sessionDir, long timeout)
  {
    if(null == sessionFiles)
    {
      return;
    }
    for (int j = 0; j < sessionFiles.length; j++)
    {
      File currSession = new File(sessionDir, sessionFiles[j]);
      if(currSession.isDirectory())
      {
        String[] recursiveSessionFiles = currSession.list();
        // Contents are handled first, so a directory matching the extension can only be deleted
        // once it is empty.
        deleteFiles(recursiveSessionFiles, currSession, timeout);
      }
      if (currSession.getName().endsWith(fileExtension))
      {
        if (forceDelete)
        {
          if (currSession.getName().endsWith(".fnd"))
          {
            backupFundTables (currSession);
          }
          currSession.delete();
        }
        else 
        {
			long lastModified = currSession.lastModified();
			// Strictly older than the timeout; a file exactly at the limit is kept.
			if ((curTime - lastModified) > timeout)
			{
				if (currSession.getName().endsWith(".fnd"))
				{
					backupFundTables (currSession);
				}
				currSession.delete();
			}
        }
      }
    }
  }


	// Rotates backups .bak1 .. .bak7, then moves the file itself to .bak1
	private void backupFundTables (File file)
	{
		// Rotation runs from the top: .bak6 goes to .bak7, and so on down to .bak1 going to .bak2;
		// the oldest copy in .bak7 is dropped.
		int oldOccurrence = 7;
		int newOccurrence = 6;
		String backup = ".bak";
		File oldFile = null;
		File newFile = null;
					
		while (oldOccurrence > 1)
		{
			oldFile = new File (file.getPath() + backup + oldOccurrence);
			newFile = new File (file.getPath() + backup + newOccurrence);
			// Each target is deleted first so the rename does not land on an existing file.
			if (oldFile.exists()) oldFile.delete();
			newFile.renameTo (oldFile);
			oldOccurrence--;
			newOccurrence--;
		}
		
		// The loop stops at 1, so this moves the live file itself to .bak1.
		oldFile = new File (file.getPath() + backup + oldOccurrence);
		newFile = new File (file.getPath());
		if (oldFile.exists()) oldFile.delete();
		newFile.renameTo(oldFile);
	}

}
