/*
 * Holds one routing rule: a header code ("A" for User-Agent, "R" for Referer), a template of
 * regular expressions separated by '|', and a destination. The constructor compiles the patterns
 * and decides whether the destination is a redirect or a forward. isSuitable tests the selected
 * request header against each pattern in turn.
 */
package com.cj.agentflt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class route_record
  {
   private String header;           // User-Agent or Referer
   private String template;         // patterns separated by |
   private boolean redirect;
   private String destination;      // destination for redirect or forward
   private ArrayList patterns= new ArrayList();

   public route_record(String header, String template, String destination)
     {
      // Uppercased, so "a" or "r" from the file works like "A" or "R".
      this.header = header.toUpperCase();
      this.template = template;
      this.destination = destination;

      if (this.destination.toUpperCase().startsWith("HTTP"))
        redirect = true;
      else
        redirect = false;

      // "iPhone | Android" yields two patterns, "iPhone" and "Android"; StringTokenizer produces
      // no empty tokens for "a||b", and an invalid expression makes the constructor throw.
      StringTokenizer stringTokenizer = new StringTokenizer(this.template,"|");

      while (stringTokenizer.hasMoreTokens())
      {
        Pattern p = Pattern.compile(stringTokenizer.nextToken().trim());
        patterns.add(p);
      }
     }

   public boolean getRedirect()
     {
      return redirect;
     }

   public String getDestination()
     {
      return destination;
     }
     
   public String getHeader()
     {
      return header;
     }
     
   public String getTemplate()
     {
      return template;
     }

   public boolean equals(String header, String template, String dest)
     {
      if (header == null)
        return false;

      // The header is compared ignoring case, while template and destination must match exactly.
      if (!header.toUpperCase().equals(this.header))
        return false;

      if (template == null)
        return false;

      if (!template.equals(this.template))
        return false;

      if (dest == null)
        return false;

      if (!dest.equals(this.destination))
        return false;

      return true;
     }

   public boolean isSuitable(String user_agent, String referrer)
   {
     // Any header code other than "A" or "R" never matches.
     if ( header.equals("A"))
     {
      if(user_agent==null)
        return false;

      for(Iterator it = patterns.iterator();it.hasNext();)
        {
         Pattern pattern = (Pattern)it.next();

         Matcher matcher = pattern.matcher(user_agent);

         // find looks for a match anywhere, so "iPhone" matches "Mozilla/5.0 (iPhone; ...)";
         // anchors such as ^ are needed for prefix-only rules.
         if(matcher.find())
           return true;
        }
      return false;
     }
     else
     if (header.equals("R"))
     {
      if (referrer==null)
        return false;

      for(Iterator it = patterns.iterator();it.hasNext();)
        {
         Pattern pattern = (Pattern)it.next();

         Matcher matcher = pattern.matcher(referrer);

         if(matcher.find())
           return true;
        }
      return false;
     }
   return false;
   }
  }
