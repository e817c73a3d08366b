/*
 * Routes each incoming request by its User-Agent and Referer headers, using the Route object kept
 * as a servlet-context attribute. On the first matching record it either redirects the client or
 * forwards inside the web application; when no record matches, the request continues down the
 * chain. init, or setFilterConfig if init has not run, stores the config and calls initRoute.
 * initRoute creates the shared Route only when the attribute is absent. The management servlet
 * does the same, so whichever component starts first creates and loads it, and both then work on
 * the same records.
 */
package com.cj.agentflt;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 *  Implementation of the javax.servlet.Filter interface
 *
 *  Routes requests by User-Agent and Referer headers
 */
public class AgentRouteFilter implements Filter, Agent_Const
  {
   private FilterConfig config;
   /**
    * Static, so it is shared by every instance of this filter class; once init or setFilterConfig
    * has run, later setFilterConfig calls do nothing.
    */
   private static boolean no_init = true;

   /**
    *  initialize the filter
    */
   public void init(FilterConfig filterConfig) throws ServletException 
     { 
      config = filterConfig; 
      no_init = false;
      // Must follow the assignment to config, because initRoute reads the servlet context and the
      // init parameter from it.
      initRoute();
      System.out.println("AgentRoute filter " + CPR + " " + VERSION);
     }

   /**
    *  Destroy this filter
    */
   public void destroy()
     {
      config = null;
     }

   /**
    *  Get filter configuration
    */
   public FilterConfig getFilterConfig()
     {
      return config;
     }

   /**
    *  Set filter configuration
    */
   public void setFilterConfig(FilterConfig filterConfig)
     {
      if (no_init)
        {
         no_init = false;
         config = filterConfig;
         initRoute();
         System.out.println("AgentRoute filter " + CPR + " " + VERSION);
        }
     }

   /**
    *  The filter main logic
    *  1. Check the User-Agent header
    *  2. Check the Referer header
    *  3. Check the routes stored in the servlet context
    *     against the request (User-Agent and Referer headers)
    */
   public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
     {
      HttpServletRequest req = (HttpServletRequest) request;

      String user_agent = req.getHeader("User-Agent");
      String referrer = req.getHeader("Referer");

      // With both headers absent no record can match, since isSuitable returns false for a missing
      // header, so the route lookup is skipped.
      if (user_agent == null && referrer == null)
        {
         chain.doFilter(request,response);
        }
      else
        {
         ServletContext context = config.getServletContext();

         // getRecords enumerates a copy, so records added or deleted through the servlet while
         // this loop runs do not disturb it.
         Enumeration records = ((Route)(context.getAttribute(AGENTFILTER))).getRecords(); 

         while (records.hasMoreElements())
           {
            route_record record = (route_record)records.nextElement();

            // Records are tested in list order and the first match wins, so order in the data file
            // decides overlapping templates.
            if (record.isSuitable(user_agent, referrer))
              {
               HttpServletResponse res = (HttpServletResponse)response; 
   
               if (record.getRedirect())
                 {
                  res.sendRedirect(res.encodeRedirectURL(record.getDestination()));
                 }
               else
                 {
                  context.getRequestDispatcher(res.encodeURL(record.getDestination())).forward(request,response);
                 }
               // Returning here keeps the chain from running after the response has been
               // redirected or forwarded.
               return;
              }
           }
         chain.doFilter(request,response);
        }
     }

   /**
    *  Create Route object.
    *  Load data to this object
    */
   public void initRoute()
     {
      ServletContext ct = config.getServletContext();

      String data_file = config.getInitParameter(CONFIG);

      // A Route already present is left untouched; with no config parameter an empty Route is
      // stored and nothing matches.
      if (ct.getAttribute(AGENTFILTER) == null)
        {
         ct.setAttribute(AGENTFILTER, new Route());
         if (data_file != null)
           {
            ((Route)(ct.getAttribute(AGENTFILTER))).readFile(ct,data_file);
           }
        }
     }
  }
