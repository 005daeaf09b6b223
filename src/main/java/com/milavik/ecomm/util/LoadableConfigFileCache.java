package com.milavik.ecomm.util;

/**
 * This class manages and operates on a static Hashtable of LoadableConfigFile objects.
 * It acts as a cache for creating and storing LoadableConfigFile objects.
 * All methods in this class are static.
 */
public class LoadableConfigFileCache
{
  public static final String Header = "%PID%";

  // A static Hashtable for storing LoadableConfigFile objects.
  private static java.util.Hashtable loadableCfgHash = new java.util.Hashtable();

  /** Constructor made private so instance creation is not possible. */
  private LoadableConfigFileCache()  { }


  /** 
   * This method adds a LoadableConfigFile object to the cache.
   * @param loadableConfigFile The LoadableConfigFile object to store in the cache.
   */
  public static synchronized void addLoadableConfigFileToCache(LoadableConfigFile loadableConfigFile)
  {
    // Only the first object added under a file name is parsed and stored. A later object with the
    // same name is neither loaded nor stored, and its caller keeps that unloaded copy.
    if (! checkLoadableConfigFileCache(loadableConfigFile.getFileName())) //if the config file we are trying to add has not been added to the cache.
    {
      //This will parse the config file and update the LoadableConfigFile object.
      GlobalUtils.loadConfigFile(loadableConfigFile);

      // The parse runs before the put, so if it throws, nothing is cached. The file name must be
      // set before this call.
      loadableCfgHash.put(loadableConfigFile.getFileName(), loadableConfigFile);
    }
  }

  /** 
   * This method 'update' a LoadableConfigFile object in the cache.
   * @param loadableConfigFile The LoadableConfigFile object to store in the cache.
   */
  public static synchronized void overWriteLoadableConfigFileToCache(LoadableConfigFile loadableConfigFile)
  {
    //if the entry is not cached then adds ; if the entry is cached then overwrites
     //This will parse the config file and update the LoadableConfigFile object.
     GlobalUtils.loadConfigFile(loadableConfigFile);

     // Unlike add, this always reparses and replaces any earlier entry with the same file name.
     loadableCfgHash.put(loadableConfigFile.getFileName(), loadableConfigFile);
  }

  
  
  /**
   * This method retrieves a LoadableConfigFile object from the cache.
   * @param fullyQualifiedClassName The fully qualified name of the class to use as a LoadableConfigFile.
   * @param fileName The fully qualified file name to use as a key into the hashtable where the requested LoadableConfigFile object will be stored.
   * @param createIfNotInCache Flag to specify whether or not to create a new LoadableConfigFile object if a matching one is not found in the cache.
   * @return The requested LoadableConfigFile object loaded with the data from the config file and stored in the cache.
   * @exception Throws an exception if there is a problem instantiating a LoadableConfigFile object or reading the config file.
   */
  public static synchronized LoadableConfigFile getLoadableConfigFileFromCache(String fullyQualifiedClassName, String fileName, boolean createIfNotInCache) throws Exception
  {
    // Stays null when the name is not cached and createIfNotInCache is false.
    LoadableConfigFile lcf = null;

    // The class is instantiated only on a miss. On a hit, fullyQualifiedClassName is ignored, so
    // the cached object may be of another class.
    if (! checkLoadableConfigFileCache(fileName) && createIfNotInCache)  //if the config file we are trying to get has not been added to the cache ...
    {
      // The class needs a no-arg constructor. Load or instantiation failures propagate as the
      // declared Exception and leave nothing cached.
      lcf = (LoadableConfigFile) Class.forName(fullyQualifiedClassName).newInstance();
      lcf.setFileName(fileName);

      //This will parse the config file and update the LoadableConfigFile object.
      GlobalUtils.loadConfigFile(lcf);

      loadableCfgHash.put(fileName, lcf);
    }
    else if (checkLoadableConfigFileCache(fileName))  //If the config file already exist in the cache.
    {
      // A hit reparses the file on every call, which changes the shared object that other holders
      // already reference.
      lcf = (LoadableConfigFile) loadableCfgHash.get(fileName);

      //This will parse the config file and update the LoadableConfigFile object.
      GlobalUtils.loadConfigFile(lcf);
    }

    // else If config file is not in cache and we don't want to create a new one, then return null to indicate that the object does not exist in cache.

    return lcf;
  }


  /**
   * This method retrieves a LoadableConfigFile object from the cache.
   * The default for the param createIfNotInCache is true.
   * @param fullyQualifiedClassName The fully qualified name of the class to use as a LoadableConfigFile.
   * @param fileName The fully qualified file name to use as a key into the hashtable where the requested LoadableConfigFile object will be stored.
   * @return The requested LoadableConfigFile object loaded with the data from the config file and stored in the cache.
   * @exception Throws an exception if there is a problem instantiating a LoadableConfigFile object or reading the config file.
   */
  public static LoadableConfigFile getLoadableConfigFileFromCache(String fullyQualifiedClassName, String fileName) throws Exception
  {
    return getLoadableConfigFileFromCache(fullyQualifiedClassName, fileName, true);
  }


  /** 
   * Checks to see if a file is cached as a LoadableConfigFile.
   * @param filename The file name of the LoadableConfigFile key to check for in the cache.
   * @return An indication of whether the file name is cached as a LoadableConfigFile.
   */
  public static boolean checkLoadableConfigFileCache(String filename)
  {
    return loadableCfgHash.containsKey(filename);
  }


  /** 
   * This method drops all the config files stored in the cache.
   */
  public static void resetLoadableConfigFileCache()
  {
    // Objects already handed out remain usable. The next get for a name creates and parses a new
    // object.
    loadableCfgHash.clear();
  }
  
  
}
