package com.milavik.ecomm.util;

import com.milavik.ecomm.FrameworkResourcesManager;
import com.milavik.ecomm.IFrameworkResources;
import com.milavik.ecomm.encryption.DirEncryption;
import com.milavik.ecomm.encryption.RSAEncryption;
import com.milavik.ecomm.error.DSTException;
import com.milavik.ecomm.web.ECommData;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

/**
 * Parsed form of one client's .cfg file, plus locale resource bundles loaded lazily. Lines are
 * key=value. Some keys feed dedicated tables and the rest land in cfgData.
 */
public class ClientCfg 
{
   public static final String Header = "%PID%";
   
   /**
    *  Default resource file key.
    */
   private static final String DEF_RESFILE_KEY = "DEFAULT";

   /**
    *   Resource file name separator (Used to separate languages, country etc).
    */
   private static final String RES_SEP = "_";

   /**
    * Name of the key unique to Resource file data.
    */
   private static final String RESOURCE_FILE = "resourceFile";

   private String             baseCfgPath;
   private PrivateKey         privateKey;
   private File               cfgFile;
   private long lastModified;
   private Hashtable          cfgData            = new Hashtable();
   private Hashtable          flow               = new Hashtable();
   private Hashtable          help               = new Hashtable();
   private Hashtable          wrap               = new Hashtable();
   private Hashtable          mime               = new Hashtable();
   private Hashtable          header             = new Hashtable();
   private ArrayList          scriptKeys         = new ArrayList();
   private ArrayList          scriptPatternKeys  = new ArrayList();
   private XMLConfigFile      xmlConfigFile;   
   private Set                allowGetForTransactions;
   private Set                allowGetForEvents;
   private Set                allowGetForViews;
   private long               lastChecked        = System.currentTimeMillis();
   

   private PropertiesConfigFile      propertiesConfigFile = null;
   private boolean                   isClientPropertiesConfigFile;
   /**
    *Hashtable to hold the bundle names and the PropertiesConfigFile object.
    */
   private Hashtable                 resourceBundles;
   /**
    * The base resource file name (Not the localized resource file name. 
    * Will be used only to create the resource file name)
    */ 
   private String 					   baseResFileName;
   private Hashtable                 appResourceBundles;
   /**
    * The application level base resource file name (Not the localized resource file name. 
    * Will be used only to create the resource file name)
    */ 
   private String 					   appBaseResFileName;


   /**
    * cfgData is cloned, so putCfgData on the copy leaves the source untouched. Every other table,
    * the bundle caches and the private key are shared with the source. Because the key is copied,
    * setPrivateKey on a copy of a keyed config throws.
    */
   ClientCfg(ClientCfg clientConfig) {
      this.baseCfgPath = clientConfig.baseCfgPath;
      this.cfgFile = clientConfig.cfgFile;
      this.lastModified = clientConfig.lastModified;
      this.cfgData = (Hashtable)clientConfig.cfgData.clone();
      this.flow = clientConfig.flow;
      this.help = clientConfig.help;
      this.wrap = clientConfig.wrap;
      this.mime = clientConfig.mime;
      this.header = clientConfig.header;
      this.scriptKeys = clientConfig.scriptKeys;
      this.scriptPatternKeys = clientConfig.scriptPatternKeys;
      this.xmlConfigFile = clientConfig.xmlConfigFile;
      this.baseResFileName = clientConfig.baseResFileName;
      this.resourceBundles = clientConfig.resourceBundles;
      this.appBaseResFileName = clientConfig.appBaseResFileName;
      this.appResourceBundles = clientConfig.appResourceBundles;
      this.allowGetForEvents = clientConfig.allowGetForEvents;
      this.allowGetForTransactions = clientConfig.allowGetForTransactions;
      this.allowGetForViews = clientConfig.allowGetForViews;
      this.privateKey = clientConfig.privateKey;
   }

   /**
    *   constructor
    *
    *   @param client    valid application client id
    *   @param basePath  base configuration path
    * 
    */
   public ClientCfg(String client, String basePath) throws DSTException
   {

      if (basePath == null) {
         throw new IllegalArgumentException("Argument \"basePath\" is null.");
      }
      baseCfgPath = basePath;
      
      // basePath must end with a separator. For example, "/etc/cfg/" and client "shop" give
      // "/etc/cfg/shop/shop.cfg".
      String cfgFileName = baseCfgPath + client + "/" + client + ".cfg";

      allowGetForEvents = new HashSet();
      allowGetForTransactions = new HashSet();
      allowGetForViews = new HashSet();

      // $FlowController is always allowed via GET, whatever the file lists.
      allowGetForTransactions.add("$FlowController");

      LineNumberReader lnr = null;

      String aLine = null;
      String hash = null;
      String value = null;

      try              // start a try-catch block
      {
         cfgFile = new File( cfgFileName );
         // Taken before the file is read, so a change written during parsing still makes
         // modified() report true later.
         lastModified = cfgFile.lastModified();
         
         // get a file Reader
         lnr = new LineNumberReader( new FileReader( cfgFile ) );
         
         // read the first line from the file
         aLine = lnr.readLine();
         
         // read each line and store its key/value data
         while( aLine != null )
         {
            // skip over blank lines and comment lines
            if (    aLine.length() > 0
                    && !Format.isACommentLine(aLine) )
            {
               // find location of the first delimiter
               int idx = aLine.indexOf('=');
         
               // A line with no '=', or one starting with '=', has no key and is skipped instead
               // of failing the load.
               if (idx <= 0)
               {
                  // invalid line: log it and skip it
                  FrameworkLogger.println("WARNING: ClientCfg - Invalid line: \"" + aLine + "\". Skipping this line and continuing on.");
                  aLine = lnr.readLine();
                  continue;
               } 

               hash = aLine.substring( 0, idx );

               // The line is split at the first '=' only, so the value keeps any further '='
               // characters, as header=name=value and flow=a=b;c=d need.
               value = aLine.substring( idx + 1, aLine.length() );

               // put into the matching hashtables
               if (hash.equals("flow"))
               {
                  parseHashLine(flow, value);
               }
               else if (hash.equals("mime"))
               {
                  parseHashLine(mime, value);
               }
               else if (hash.equals("wrap"))
               {
                  parseHashLine(wrap, value);
               }
               else if (hash.equals("help"))
               {
                  parseHashLine(help, value);
               }
               // put headers into a hashtable
               else if (hash.equals("header"))
               {
                  parseHeaderLine(value);
               }
               else if (hash.equals("scriptKeyword"))
               {
                  scriptKeys.add(value.trim());
               }
               else if (hash.equals("scriptPatternKeyword"))
               {
                  scriptPatternKeys.add(value.trim());
               }
               else if (hash.equals(RESOURCE_FILE))
               {
                  cfgData.put(hash,value);
                  // A second resourceFile line replaces the bundle table and base name set by the
                  // first.
                  parseResourceLine(value, baseCfgPath+client+"/");
               }
               else if (hash.equals("xmlConfigFile"))
               {
                  cfgData.put(hash, value);
                  parseXMLConfigFileLine(value, baseCfgPath+client+"/");
               }

               // restrict what actions can be invoked via a GET
               else if (hash.equals("AllowGetForEvent"))
               {
                  if (!allowGetForEvents.add(value))
                  {
                     FrameworkLogger.println("WARNING: ClientCfg Line is a duplicate of another line: \"" + aLine + "\". This line will be skipped.");
                  }
               }
               else if (hash.equals("AllowGetForTransaction"))
               {
                  if (!allowGetForTransactions.add(value))
                  {
                     FrameworkLogger.println("WARNING: ClientCfg Line is a duplicate of another line: \"" + aLine + "\". This line will be skipped.");
                  }
               }
               else if (hash.equals("AllowGetForView"))
               {
                  if (!allowGetForViews.add(value))
                  {
                     FrameworkLogger.println("WARNING: ClientCfg Line is a duplicate of another line: \"" + aLine + "\". This line will be skipped.");
                  }
               }
               else 
               {
                  cfgData.put(hash,value);
               }
            }

            // read next line
            aLine = lnr.readLine();
         }

         // now take the base config path add it to the configuration data
         cfgData.put("basecfg", baseCfgPath);
         // The basecfg entry is put after the loop, so it overrides any basecfg line in the file.
         loadAppResourceBundle();

         // Wrapped only after parsing finishes so the loop can still add. Callers of the getters
         // receive read-only sets.
         allowGetForEvents = Collections.unmodifiableSet(allowGetForEvents);
         allowGetForTransactions = Collections.unmodifiableSet(allowGetForTransactions);
         allowGetForViews = Collections.unmodifiableSet(allowGetForViews);

      }
      catch( Exception ex )
      {
         // Any failure while reading or parsing surfaces as this one error, including a
         // DSTException from a header line. The client id appears in the message only in encrypted
         // form.
         DirEncryption de = new DirEncryption();
         throw new DSTException(3, "Unable to open configuration file for: " + de.encrypt(client));
      }
      finally {
         if (lnr != null) {
            try {
               lnr.close();
            } catch (IOException ex) {
               FrameworkLogger.println(ex.toString());
            }
         }
      }
   }

   public void setPrivateKey(PrivateKey privateKey) {
      // The key can be set only once. ENCRYPTED(...) values read through getData before it is set
      // throw IllegalStateException.
      if (this.privateKey != null) {
         throw new IllegalStateException("The private key has already been set.");
      }

      this.privateKey = privateKey;
   }
   
   /*
    * Return the allow get for event set
    */
   public Set getAllowedEvents()
   {
      return allowGetForEvents;
   }

   /*
    * Return the allow get for transaction set
    */
   public Set getAllowedTransactions()
   {
      return allowGetForTransactions;
   }

   /*
    * Return the allow get for view set
    */
   public Set getAllowedViews()
   {
      return allowGetForViews;
   }


   protected void parseHeaderLine(String line) throws DSTException
   {
       int idx = 0;
       idx = line.indexOf('=');
       // The header text is split at its first '='. Text without '=' fails the whole load through
       // the constructor's catch.
       if (idx == -1) {
          throw new DSTException(2, "Invalid header format. Valid format is header=name=value");
       } else {
           String name = line.substring(0,idx);
           idx++;
           String value = line.substring(idx);
           header.put(name, value);
       }
   }

   /**
    * Parses "k1=v1;k2=v2" into ht with lower-cased keys. For example,
    * "Home=main.xsl;Cart=cart.xsl" stores home and cart. Text after the last ';' that has no '='
    * is ignored. The getters lower-case the lookup key to match.
    */
   protected void parseHashLine(Hashtable ht, String line) throws DSTException
   {
      int sidx = 0;
      int eidx = 0;

      eidx = line.indexOf('=', sidx);
      while (eidx != -1) {
         String hash = line.substring(sidx,eidx);
         sidx = eidx + 1;
         eidx = line.indexOf(';', sidx);
         String value;
         if (eidx == -1) {
            value = line.substring(sidx, line.length());
         } else {
            value = line.substring(sidx, eidx);
         }
         ht.put(hash.toLowerCase(), value);
         sidx = eidx + 1;
         if (eidx != -1) {
            eidx = line.indexOf('=', sidx);
         }
      }
   }

    /**
     * Loads the application level resource bundle. 
     * @throws DSTException
     */
    private void loadAppResourceBundle() throws DSTException {
	   IFrameworkResources res = FrameworkResourcesManager.getFrameworkResources();
	   // Without framework resources no application bundle is set up, and client lookups have no
	   // fallback.
	   if(res == null)
		   return;
	   String appResFileName = res.getAppCfg().getValue(RESOURCE_FILE);
	   if(appResFileName != null) {
		   appResourceBundles = new Hashtable();
		   // The parts are joined as given, so both directory values must carry their own trailing
		   // separators.
		   appBaseResFileName = res.getAppCfg().getApplicationPrivateDirectory()+res.getAppCfg().getDataDirectory()+appResFileName;
		   PropertiesConfigFile appDefResources = new PropertiesConfigFile(new Properties(), appBaseResFileName);
		   appResourceBundles.put(DEF_RESFILE_KEY,appDefResources);
	   }
    }

   public String getJava() 
   {
      String value = getData("javadir");
      if ( value == null ) {
        value = "iiop";
      }
      return value.trim();
   }

   public String getFlow(String key) throws DSTException
   {
      String value = (String)flow.get(key.toLowerCase().trim());
      if( value == null) {
         throw new DSTException(3, "key '" + key +
                                                       "' not found in configuration" );
      }
      return value.trim();
   }

   /**
    * Return the header value for the input parameter
    *
    * @param name the name of the header to retrieve a value for
    */
   public String getHeaderValue(String name) {
      return (String)(header.get(name));
   }

   /**
    * Return an enumeration of the header names
    */
   public Enumeration getHeaderNames() {
      return (header.keys());
   }

   public String getWrap(String key)
   {
      return (String)wrap.get(key.toLowerCase().trim());
   }

   public String getMimeType(String key)
   {
      String value = null;
      value = (String)mime.get(key.toLowerCase().trim());
      if (value == null) {
         // Lookup order is the mime table, then default_mime from cfgData, then text/html.
         value = getData("default_mime");
         if (value == null) {
            value = "text/html";
         }
      }
      return value;
   }

   public String getHelp(String key)  throws DSTException
   {
      String value = (String)help.get( key.toLowerCase().trim() );
      if( value == null) {
         // An unknown help key falls back to the "default" entry before failing.
         value = (String)help.get("default");
         if ( value==null ) {
            throw new DSTException(3, "key '" + key + "' not found in configuration" );
         }
      }
      return value.trim();
   }


   /**
    * Accessor for SrcSysId data variable.
    *
    *@return Returns SrcSysId.
    */
   public String getSrcSysId() throws DSTException
   {
      String SrcSysId = getData("srcsysid");

      if( SrcSysId == null){
          throw new DSTException(3, "SrcSysId not found in configuration");
      }

      return SrcSysId.trim();
   }


   /**
    *  Look up the FanServ IP address.
    */
   public String getFanServIP() throws DSTException
   {
      String FanServId = getData("fanserv");

      if( FanServId == null){
          throw new DSTException(3, "fanserv not found in configuration");
      }

      return FanServId.substring( 0, FanServId.indexOf(':'));
   }


   /**
    * Accessor for FanServ port. 
    *
    *@return Returns the FanServ port.
    */
   public String getFanServPort() throws DSTException
   {
      String FanServId = getData("fanserv");

      if( FanServId == null){
          throw new DSTException(3, "fanserv not found in configuration");
      }

      // Without a colon this returns the whole value, since indexOf gives -1 and -1 + 1 is 0.
      return FanServId.substring( FanServId.indexOf(':') + 1 );
   }

   /**
    * Accessor for Debug data variable.
    *
    *@return Returns Debug.
    */
   public String getDebug() throws DSTException
   {
      String debug = getData("debug");
      if( debug == null ) {
         throw new DSTException(3, "debug not found in configuration");
      }
      return debug.trim();
   }

   /**
    * Accessor for BasePath data variable.
    *
    *@return Returns BasePath.
    */
   public String getBasePath() throws DSTException
   {
      String base = getData("basecfg");
      if( base == null ) {
         throw new DSTException(3, "basecfg not found in configuration");
      }
      return base.trim();
   }

   public String getCfgData(String key) throws DSTException
   {
      String val = getData(key);
      if( val == null) {
         throw new DSTException(3, "key '" + key +
                                                       "' not found in configuration" );
      }
      return val.trim();
   }

   public String getData(String key)
   {
      String value = (String)(cfgData.get(key.trim()));

      if (null != value)
      {
         // Decryption runs on every read. The stored value stays in its ENCRYPTED(...) form.
         value = decrypt(value);
      }
      
      return value;
   }

   /**
    * If the value passed in is of the pattern ENCRYPTED(*), decrypt it with the
    * private key and return the decrypted data. Otherwise the value is returned as-is.
    *
    *@param value the configuration value, possibly encrypted
    *@return the decrypted value, or the value itself if it is not encrypted
    */
   private String decrypt(String value)
   {
      String result;

      if (value.startsWith("ENCRYPTED(") && value.endsWith(")"))
      {
         if (privateKey == null) {
            throw new IllegalStateException("Could not decrypt \"" + value + "\" because a private key is not available.");
         }
         
         // "ENCRYPTED(abc)" leaves "abc" for the RSA decryption.
         result = value.substring("ENCRYPTED(".length(), value.length() - ")".length());
         RSAEncryption rsaEncryption = new RSAEncryption();

         try
         {
            result = rsaEncryption.decryptStringToken(result, privateKey);
         }
         catch (Exception ex)
         {
            // A decryption failure becomes unchecked, so getData callers see a RuntimeException
            // rather than a DSTException.
            throw new RuntimeException("Could not decrypt \"" + value + "\".", ex);
         }
      }
      else
      {
         // Just use the value as-is.
         result = value;
      }
      
      return result;
   }

   // to support the scriptKeywords
   public boolean isScriptAllowed(String keyword)
   {
      return scriptKeys.contains(keyword);
   }   

   // to support the scriptKeywords
   public boolean isScriptPatternAllowed(String keyword)
   {     
	if(keyword==null)
	{
		return false;
	}
	/**
    * The patterns come from the scriptPatternKeyword entries of the client configuration file.
    * 
    * WILDCARD stands for any character sequence.
    * 
    * A keyword matches a pattern when
    * - the WILDCARD is at the beginning and the keyword ends with the rest of the pattern, or
    * - the WILDCARD is at the end and the keyword starts with the rest of the pattern.
    */
  
     
   final  String WILDCARD="*";
   
   // "*Id" matches "userId", "get*" matches "getName", and "*" alone matches any keyword. A
   // pattern with '*' only in the middle, or with no '*', never matches here.
   for (int i=0;i< scriptPatternKeys.size();i++)
    {
	   String pattern=(String)scriptPatternKeys.get(i);								
		
          
           if(pattern.startsWith(WILDCARD))
	   {
		   if(keyword.endsWith(pattern.substring(1) ))
		   {
			   return true;
		   }
		  
	   }
   
           if(pattern.endsWith(WILDCARD))
	   {
		   if(keyword.startsWith(pattern.substring(0, pattern.length() - 1 )))
		   {
			   return true;
		   }
		  
	   }
	  
    }
   
     return false;
  }  

  public long getSessionTimeout()
  {
     long value;
     String svalue;
     svalue = getData("sessiontimeout");

     if (null ==svalue)
     {
        value = 5L;      
     }
     else
     {
        // The stored text must be a plain decimal number. Surrounding spaces or other text throw
        // NumberFormatException. The default when absent is 5.
        Long l = new Long(svalue);
        value = l.longValue();
     }
     
     return value;

  }

   public void putCfgData(String key, String value)
   {
      // Both key and value are trimmed, so a null for either throws NullPointerException.
      cfgData.put(key.trim(), value.trim());
   }

   public synchronized String toString()
   {
      return(cfgData.toString() + flow.toString() + wrap.toString());
   }
    
   public boolean modified() {
      // Any difference counts, so a file restored with an older timestamp also reports as
      // modified.
      return lastModified != cfgFile.lastModified(); 
   }

   public void addWrap(String alias, String name) 
   {
      String oldName = (String)wrap.put(alias, name);
      if(oldName != null) {
         FrameworkLogger.println("WARNING: Duplicate wrap alias found.  Wrap " + alias + "=" + oldName + " was replaced by wrap " + alias + "=" + name + ".");
      }
   }
    
    /**
     * Parses the resource tag and loads the default resource bundle from the given file.
     *  
     *  @param resourceFile - The resourceFile tag
     *  @param baseWebPath - The directory of the client configuration file
     *  @throws DSTException
     */
    protected void parseResourceLine(String resourceFile, String baseWebPath) throws DSTException {
    	resourceBundles = new Hashtable();
		baseResFileName = baseWebPath + resourceFile;
		PropertiesConfigFile defResources = new PropertiesConfigFile (new Properties(), baseResFileName);
		resourceBundles.put(DEF_RESFILE_KEY,defResources);
    }

    protected void parseXMLConfigFileLine(String xmlFile, String baseWebPath) throws DSTException
    {
        String fileName = baseWebPath + xmlFile;
        xmlConfigFile = new XMLConfigFile(fileName);
    }

    /**
     * Returns the value for the key using the locale of the current request.
     * Throws an exception if no value for the key is found
     * 
     * @param key resource key to be searched in the resource file
     * @return the value for that key
     * @throws DSTException
     */
   public String getResourceValue(String key) throws DSTException {
    	if( key == null ) {
    		throw new DSTException(3, "The key in getResourceValue cannot be null." );
	   }
	   key = key.trim();
	   PropertiesConfigFile resources = getPropertiesConfigFile();
    	
    	if(resources == null) {
    		throw new DSTException(3, "Application level resource file not loaded. Unable to get the key '" + key +"'." );
    	}

    	String value = resources.getProperties().getProperty(key);

    	// The flag is set by the getPropertiesConfigFile call above. The application bundle is
    	// tried only when the client bundle answered, because otherwise resources already is the
    	// application bundle.
    	if(value == null && isClientPropertiesConfigFile) {
    		value = getAppResourceValue (key, ECommData.getRequestLocale().toString()); 
	   }
	   
    	if(value == null ) {
    		throw new DSTException(3, "key '" + key + "' not found in resource file." );
    	}
    	
    	return value.trim();
	}
    
    /**
     * Get the client-level properties file to use for the specified request. This method will also consider an
     * application-level properties file as a fallback. If no properties file can be found, null is returned.
     * 
     * @return PropertiesConfigFile the properties file which to be used to perform localization lookups for this
     * request, or null if no suitable properties file can be found.
     */
   public PropertiesConfigFile getPropertiesConfigFile() {
      return getPropertiesConfigFile(ECommData.getRequestLocale().toString());
   }
    
    /**
     * Get the client-level properties file for the specified locale. This method will also consider an
     * application-level properties file as a fallback. If no properties file can be found, null is returned.
     * @param localeString the locale to look up
     * 
     * @return PropertiesConfigFile the properties file which to be used to perform localization lookups for this
     * request, or null if no suitable properties file can be found.
     */
    
     public PropertiesConfigFile getPropertiesConfigFile(String localeString) {
      // Records which level answered, so getResourceValue knows whether an application-level
      // fallback remains. It is instance state and each lookup overwrites it.
      isClientPropertiesConfigFile = true;
      PropertiesConfigFile localeConfigFile = findResource(false, localeString);
   
      if(localeConfigFile == null) { // Returns the Properties in application level resource bundle
         isClientPropertiesConfigFile = false;
         localeConfigFile = findResource(true, localeString);
      }
	   
      propertiesConfigFile = localeConfigFile;
      return localeConfigFile;
    }
   
     private PropertiesConfigFile findResource(boolean isAppBundle, String localeString) {

      Hashtable bundles;
      if(isAppBundle) {
         bundles = appResourceBundles;
      } else {
         bundles = resourceBundles;
      }

      if(bundles == null) {
         return null;
      }
		
      if(bundles.containsKey(localeString)) {
         return (PropertiesConfigFile)bundles.get(localeString);
      }
		
      String tempLS = localeString;
      PropertiesConfigFile cfg = null;
		
      // If a bundle is not present in the hashtable then it is loaded from the file and put in the hashtable
      while(true){
         // Walks from the full locale toward the language. For example, "fr_CA_X" tries
         // res_fr_CA_X, then res_fr_CA, then res_fr, then the DEFAULT bundle. Only the requested
         // locale is cached, not the intermediate steps.
         if(bundles.containsKey(tempLS)){
            cfg = (PropertiesConfigFile)bundles.get(tempLS);
            break;
         }
         String resFileName = buildFileName(isAppBundle, tempLS);
         File resFile = new File(resFileName);
         if(resFile.exists()){
            cfg = new PropertiesConfigFile(new Properties(), resFileName);
            break;
         }else{
            int lastUnderbar = tempLS.lastIndexOf(RES_SEP);
            // A locale with no '_' left, or one starting with '_', falls back to DEFAULT.
            if(lastUnderbar<=0){
               cfg = (PropertiesConfigFile)bundles.get(DEF_RESFILE_KEY);
               break;
            }
            tempLS = tempLS.substring(0,lastUnderbar);
         }
      }
		
      // Hashtable rejects null values, so this put relies on DEFAULT being present. It always is
      // once bundles is non-null.
      bundles.put(localeString,cfg);
		
      return cfg;
    }
	
    private String buildFileName(boolean isAppBundle, String localeString) {

      String baseName;
		
      if(isAppBundle) {
         baseName = appBaseResFileName;
      } else {
         baseName = baseResFileName;
      }
		
      // "/cfg/shop/res.properties" with "fr_CA" gives "/cfg/shop/res_fr_CA.properties". With no
      // dot, or only a leading one, the locale is appended at the end.
      int lastDot = baseName.lastIndexOf(".");
      String name;
		
      if(lastDot > 0){
         name = baseName.substring(0, lastDot);
      }else{
         name = baseName;
      }
		
      StringBuffer sb = new StringBuffer(baseName.length()+localeString.length()+1);               
      sb.append(name).append(RES_SEP).append(localeString);
      if(lastDot > 0){
         sb.append(baseName.substring(lastDot));		
      }		
      return sb.toString();
    }
    
    /**
     * If a value is not found in the client level resource bundle then the application 
     * level resource bundle is looked for that key.
     * @param key - key
     * @param localeString - the locale to look up
     * @return - value for the key in the application level resource bundle
     */
    private String getAppResourceValue(String key, String localeString) throws DSTException {
    	PropertiesConfigFile resources = findResource(true, localeString);
    	if (resources==null){
    		throw new DSTException(3, "Application level resource file not loaded. Unable to get the key '" + key +"'." );
    	}
    	String val = resources.getProperties().getProperty(key);
    	if( val == null ) {
    		throw new DSTException(3, "key '" + key + "' not found in resource file." );
    	}
    	return val.trim();
	}
    
    /**
     * Accessor for XMLConfig data variable. 
     *
     * @return Returns xmlcfg. 
     */
    public XMLConfigFile getXMLConfig() {
        return xmlConfigFile;
    }

    public long getLastModified()
    {
       return lastModified;
    }

    /**
     * The time the configuration file was last checked against an existing modification time of the file.
     *
     * @return the time the configuration file was last checked against an existing modification time of the file.
     */
    long getLastChecked()
    {
       return lastChecked;
    }

    void updateLastChecked()
    {
       lastChecked = System.currentTimeMillis();
    }

}
