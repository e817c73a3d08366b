/*
 * Holds the ordered list of route_record entries used by the filter and the servlet. It loads them
 * from a text file with one tab-separated record per line and writes them back in the same format.
 * It also adds records, deletes them by value or by index, and hands out a snapshot enumeration.
 * readFile and saveFile synchronize on a static lock shared by all Route instances. addRoute and
 * delRoute rely on Vector's own per-call synchronization instead. A relative file name is resolved
 * against the web application's real root path.
 */
package com.cj.agentflt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletContext;

public class Route
  {
   // data about routes
   private Vector record_set;        // all records
  
   // lock object
   private static Object lock = new Object();

   // new line symbol
   private String NEWLINE = "\n";

   public Route()
     {
      record_set = new Vector();

      NEWLINE = System.getProperty("line.separator");
     }

   // save data to a file
   public boolean saveFile(ServletContext context, String fname)
     {
      synchronized(lock)
        {
         try (FileOutputStream output = new FileOutputStream(lookupFile(context,fname)))
           {
            Enumeration records = getRecords();

            while (records.hasMoreElements())
              {
               route_record record = (route_record)records.nextElement();

               // Writes header TAB template TAB destination, the layout readFile parses; the
               // header is the uppercased code stored in the record.
               String s = record.getHeader() + "\t" + record.getTemplate() + "\t" + record.getDestination();
               // getBytes uses the platform default charset, the same one readFile's
               // InputStreamReader uses.
               output.write((s+NEWLINE).getBytes());
              }
           }
         catch (Exception ex)
           {
            // Any exception, including a file that cannot be opened, returns false;
            // try-with-resources still closes the stream.
            return false;
           }
         return true;
        }
     }

   // read routes from file FNAME
   public boolean readFile(ServletContext context, String fname)
     {
      String line;

      synchronized(lock)
        {
         // empty old data
         record_set.clear();

         try
           {
            BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(context,fname))));
   
            while ((line = input.readLine()) != null)
              {
               line = line.trim();
               if (line.length() <= 0)
                 continue;

               // collect tab separated data: header, template, destination
               int lndx = line.indexOf("\t");
               // For "A\tiPhone\t/m.jsp" lndx is 1; a line with no tab, a leading tab or a
               // trailing tab is skipped.
               if (lndx <= 0 || lndx >= line.length()-1)
                 continue;
                 
               // this is a comment. Ignore it
               if (line.charAt(0) == '#' || line.startsWith("//"))
                 continue;

               String header = line.substring(0,lndx).trim();
   
               String rest = line.substring(lndx + "\t".length()).trim();
               
               lndx = rest.indexOf("\t");
               // Continuing the example, rest is "iPhone\t/m.jsp" and lndx is 6, giving template
               // "iPhone" and dest "/m.jsp".
               if (lndx <= 0)
                 continue;

               String template = rest.substring(0,lndx).trim();
               
               String dest = rest.substring(lndx + "\t".length()).trim();
               
               // If a template is not a valid regular expression the constructor throws, reading
               // stops, and false is returned with the earlier records kept.
               addRoute(header,template,dest);
              }
            input.close();
           }
         catch (Exception ex)
           {
            return false;
           }
         return true;
        }
     }

   // Enumeration for a copy of all records, so that adding or deleting does not disturb it
   public Enumeration getRecords()
     {
      // Copies the vector, so callers may add or remove records while still walking the
      // enumeration.
      return new Vector(record_set).elements();
     }

   // add header - template - destination
   public void addRoute(String header, String template, String dest)
     {
      record_set.addElement(new route_record(header,template,dest));
     }
 
   // delete a record
   public void delRoute(String header, String template, String dest)
     {
      Enumeration records = getRecords();

      while (records.hasMoreElements())
        {
         route_record record = (route_record)records.nextElement();

         // Removes every record equal to the given values, not just the first; removeElement finds
         // it by identity, since route_record does not override equals(Object).
         if (record.equals(header,template,dest))
          record_set.removeElement(record);
        }
     }
 
   // delete record #ndx
   public void delRoute(int ndx)
     {
      // Walks the snapshot to the ndx-th record; a negative or too-large index removes nothing.
      Enumeration records = getRecords();
      int indx = 0;

      while (records.hasMoreElements())
        {
         route_record record = (route_record)records.nextElement();

         if (indx == ndx)
          {
           record_set.removeElement(record);
           return;
          }
         indx++;
        }
     }

   // get a file name. If the fname is relative then return an absolute file name
   private File lookupFile(ServletContext context, String fname)
     {
      File f = new File(fname);

      if (f.isAbsolute())
        return f;

      // getRealPath may return null when the application is not on disk, and new File(null, fname)
      // then resolves against the working directory.
      String path = context.getRealPath("/");

      return (new File(path,fname));
     }
  }
