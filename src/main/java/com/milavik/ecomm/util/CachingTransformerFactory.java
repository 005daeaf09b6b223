package com.milavik.ecomm.util;

import com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.stream.StreamSource;

/**
 * Caches compiled Templates per absolute file path, so a stylesheet is parsed and compiled once
 * and reused until its file gets a newer modification time. Sources that cannot be mapped to an
 * existing file go to the inherited factory without caching.
 */
public final class CachingTransformerFactory extends TransformerFactoryImpl
{
   public static final String Header = "%PID%";

   // Access to the cache goes through a readers/writer scheme: multiple threads can
   // read the cache at the same time unless a write occurs.

   // this is the private cache for the Templates
   private static Map templatesCache = new HashMap ();
   /**
    * Both counters are static and guarded by the templatesCache monitor, so every instance of this
    * factory shares one cache and one lock. Readers may overlap; a writer waits until readers and
    * writers are both zero.
    */
   private static int activeReaders;
   private static int activeWriters;

   /**
    * Process the Source into a Transformer object. 
    * 
    * @param source The input for which the Transformer is created 
    *               for, this input will be parsed. The source path
    *               is resolved and the compiled templates are cached.
    */
   public Transformer newTransformer(Source source) throws TransformerConfigurationException {
      // only stream sources are cached
      if (source instanceof StreamSource) {
         // ensure the Source has been set
         try {
            // Without a system id there is no path to use as the cache key.
            if (source.getSystemId() == null) {
               return super.newTransformer(source);
            }
            URI uri = new URI(source.getSystemId());
            File file = null;
            try {
               file = new File(source.getSystemId());
            } catch (Exception e) {
            }
            // A "file:" URI goes through File(URI), which decodes escapes such as %20. A relative
            // id like "xsl/order.xsl" parses as a URI with no scheme and is handled by the
            // exists() branch. Other schemes, such as http, fall through without caching.
            if ("file".equalsIgnoreCase(uri.getScheme())) {
               return newTransformer(new File(uri));
            } else if (file != null && file.exists()) {
               return newTransformer(file);
            }
         } catch (URISyntaxException urise) {
            // the system id is not a valid URI, it may still be a plain file path
            File plainFile = new File(source.getSystemId());
            // A Windows path with backslashes fails URI parsing but can still name a real file.
            if (plainFile.exists()) {
               return newTransformer(plainFile);
            }
            FrameworkLogger.println(this.getClass() + ": Invalid file syntax.");
            throw new TransformerConfigurationException(urise);
         }
      }
      return super.newTransformer(source);
   }

   /**
    * Compile and cache the Templates for the file and return a new Transformer from them.
    */
   private Transformer newTransformer(File file) throws TransformerConfigurationException {
      TemplatesCacheEntry tce = read(file.getAbsolutePath());

      // if there is a cache entry, then check if the file is newer, in which case we dont want cache
      if (tce != null) {
         // Only a strictly newer file invalidates the entry. A file replaced with an older
         // timestamp keeps its cached Templates.
         if (tce.lastModified < tce.templatesFile.lastModified()) // ensure that this modification time is newer
         {
            tce = null;
         }
      }
      
      // now we create the transformation with this entry...
      if (tce == null) // we either dont have one, or we need to load a new one
      {
         if(FrameworkLogger.isDebugOn()) {
            FrameworkLogger.println(this.getClass() + ":Loading transformation [" + file.getAbsolutePath() + "].");
         }

         if (!file.exists()) {
            // the requested file is missing
            FrameworkLogger.println(this.getClass() + ": " + file.getAbsolutePath() + " does not exist.");
            throw new TransformerConfigurationException("Requested transformation [" + file.getAbsolutePath() + "] does not exist.");
         }
         
         // Another thread may compile the same file between the read and this write. The later
         // write replaces the earlier entry, so the cost is a second compile and there is still
         // one entry per path.
         tce = new TemplatesCacheEntry(newTemplates(new StreamSource(file)),file);
         write(file.getAbsolutePath(),tce);
      } else if(FrameworkLogger.isDebugOn()) {
         FrameworkLogger.println("Using cached transformation [" + file.getAbsolutePath() + "].");
      }
      // Each call gets its own Transformer because a Transformer must not be shared between
      // threads, while the Templates it comes from may be.
      return tce.templates.newTransformer(); 
   }

   private TemplatesCacheEntry read(String key) {
      beforeRead();
      TemplatesCacheEntry templatesCacheEntry = (TemplatesCacheEntry) templatesCache.get(key);
      afterRead();
      return templatesCacheEntry;
   }

   private void write(String key, TemplatesCacheEntry value) {
      beforeWrite();
      templatesCache.put(key, value);
      afterWrite();
   }

   /**
    * Get ready to read. If one or more threads are writing then we wait as long as there are active writers.
    * After returning from this method active reader count will be incremented.
    */
   private void beforeRead() {
      synchronized (templatesCache) {
      // While there are writers in progress
      while (activeWriters > 0) {
         try {
            // An interrupt is logged and the wait resumes, so the thread stays here until writers
            // reach zero.
            templatesCache.wait();
         } catch (InterruptedException iex) {
            FrameworkLogger.println(this.getClass() + ": InterruptedException while in beforeRead().");
         }
      }
      // Increment the reader count
      activeReaders++;
      }
   }
   
   /**
    * Stop reading. Decrement the active readers count and signal any waiting writers.
    */
   private void afterRead() {
      synchronized (templatesCache) {
      activeReaders--;
      // Wakes every waiter, because a writer can proceed only when the last reader leaves. Each
      // waiter re-checks its own condition.
      templatesCache.notifyAll();
      }
   }

   /**
    * Get ready to write. If one or more threads are reading or writing then we wait until there are no active
    * readers or writers. After returning from this method active writer count will be incremented.
    */
   private void beforeWrite() {
      synchronized (templatesCache) {
      // While there are readers or writers in progress
      while (activeReaders > 0 || activeWriters > 0) {
         try {
            templatesCache.wait();
         } catch (InterruptedException iex) {
            FrameworkLogger.println(this.getClass() + ": InterruptedException while in beforeWrite().");
         }
      }
      // Increment the writer count
      activeWriters++;
      }
   }
   
   /**
    * Stop writing. Decrement the active writer count and signal any waiting readers/writers.
    */
   private void afterWrite() {
      synchronized (templatesCache) {
      activeWriters--;
      templatesCache.notifyAll();
      }
   }
   
   private static class TemplatesCacheEntry
   {
		private Templates templates;
		private long lastModified;
		private File templatesFile;

		private TemplatesCacheEntry(Templates templates,File templatesFile) {
			this.templates = templates;
			this.templatesFile = templatesFile;
			lastModified = templatesFile.lastModified();
		}
   }
}
