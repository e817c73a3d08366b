/*
 * Serves an HTML page for managing the shared Route: it lists the records and lets the user add,
 * delete and save them. doPost hands off to doGet, which picks an action from the "act" parameter,
 * changes the Route held in the servlet context and then redraws the main page, with a message
 * when something failed. Because the filter reads the same Route object, additions and deletions
 * take effect for routing at once. Only Save writes the records back to the file named by the
 * config init parameter. Without that parameter every request gets an error page.
 */
package com.cj.agentflt;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 *
 *  Subclass of javax.servlet.http.HttpServlet
 *
 *  The Agent routing management
 */

public class AgentRouteServlet extends HttpServlet implements Agent_Const
  {
   /**
    * ACTION, RECORD, HEADER, TEMPLATE and DESTINATION are form field names written by mainPage and
    * read back by doGet and the action methods; ADD, DEL and SAVE are the values of the act field.
    */
   private static final String ACTION      = "act";
   private static final String DESTINATION = "dest";
   private static final String RECORD      = "ind";
   private static final String HEADER      = "header";
   private static final String TEMPLATE    = "template";
   private static final String ADD         = "add";
   private static final String DEL         = "del";
   private static final String SAVE        = "save";
   private static final String BGCOLOR     = "#FFFFF0";

   /**
    * Stays null when the config init parameter is missing, and doGet then answers every request
    * with an error page.
    */
   private String data_file = null;
   private ServletContext context;
   private String separator = "/";

   /**
    *  Get an Agent-file name. 
    *  Initialize an Agent data object.
    *  Load data from file to the Route object.
    *
    */
   public void init(ServletConfig config) throws ServletException
     {
      super.init(config);

      context = config.getServletContext();

      separator = System.getProperty("file.separator");

      data_file = getInitParameter(CONFIG);

      // The same create-once logic as the filter's initRoute, so the Route is loaded only by
      // whichever of the two starts first.
      if (context.getAttribute(AGENTFILTER) == null)
        {
         context.setAttribute(AGENTFILTER, new Route());
         if (data_file != null)
           {
            ((Route)(context.getAttribute(AGENTFILTER))).readFile(context,data_file);
           }
        }

      System.out.println("AgentRouteServlet " + CPR + VERSION);
     }

   /**
    *  The POST method.
    *  There is no difference between this method and GET. Invoke the doGet() method
    */
   public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
     {
      doGet(request,response);
     }

   /**
    *  The GET method.
    *  The client has asked for one of three action add, delete or save data or display mainPage
    */
   public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
     {
      String action = request.getParameter(ACTION);
      String url_ref = HttpUtils.getRequestURL(request).toString(); 
      // Drops everything from the first '?' on, giving the bare address used as the form's action;
      // a '?' at position 0 is left alone.
      int pos = url_ref.indexOf("?");
      if (pos > 0)
        {
         url_ref = url_ref.substring(0,pos);
        }

      if (data_file == null)
        {
         response.setContentType("text/html");
         PrintWriter out = response.getWriter();
         out.println("<html>");
         out.println("<head>");
         out.println(getTitle());
         out.println("</head>");
         out.println("<body>");
         out.println("<p><font face=\"Arial\" size=+2>Could not get an initial parameter " + CONFIG + "</font>");
         out.println("<p><p>" + CPR + VERSION);
         out.println("</body>");
         out.println("</html>");
         out.flush();
         out.close();
         return;
        }

      // A missing act parameter, like an unknown one below, just shows the page.
      if (action == null)
        {
         mainPage(url_ref,request,response,null);
         return;
        }
      if (action.equals(DEL))          // delete
        {
         delPage(url_ref,request,response);
        }
      else
      if (action.equals(ADD))          // add
        {
         addPage(url_ref,request,response);
        }
      else
      if (action.equals(SAVE))          // save
        {
         savePage(url_ref,request,response);
        }
      else    
        {
         mainPage(url_ref,request,response,null);
        }
     }

   /**
    *  Return a description of the servlet
    */
   public String getServletInfo()
     {
      return "An Agent filtering management " + VERSION;
     }

   /**
    *  Display a main page.
    *  The page contains a combobox to display data that are in the Route object.
    *  A combobox for adding new records.
    *  Access to Adding, Deleting and Saving functions.
    */
   private void mainPage(String url_ref, HttpServletRequest request, HttpServletResponse response, String msg) throws ServletException, IOException  
     {
      StringBuffer text = new StringBuffer("");
      Route route = (Route)(getServletConfig().getServletContext().getAttribute(AGENTFILTER));
      // Counts every position, including null entries, so each option value equals the index that
      // delRoute(int) counts through.
      int indx = 0;

      text.append("<html>\n");
      text.append("<head>\n");
      text.append(getTitle());    // display a title
      text.append("</head>\n");
      text.append("<body bgcolor=\"" + BGCOLOR + "\">\n");
      text.append("<script language=\"JavaScript\">\n");
      // Every button calls f with its action name, which fills the hidden act field and posts the
      // form, so one form carries all three actions.
      text.append("function f(n) {\n");
        // action = n
      text.append("document.forms[0]." + ACTION + ".value=n; document.forms[0].submit(); }\n");
      text.append("</script>\n");

      text.append("<center><font face=\"Arial\" size=+2><b>Agents filtering</b></font></center>\n");

      text.append("<p><b>Data file:</b> <i>" + escapeHtml(data_file) + "</i>\n");

      text.append("<p><table>\n");

      text.append("<form method=\"post\" action=\"" + escapeHtml(url_ref) + "\">\n");

        // this input describes action to be done
      text.append("<input type=hidden name=\"" + ACTION + "\">\n");

      text.append("<tr>");
      text.append("<td align=center><select size=10 name=\"" + RECORD + "\">\n");
        // desription of a list

      text.append("<option value=\"" + NONE + "\" selected>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
      text.append("-------------------- Agents filtering info --------------------     ");
      text.append("</option>\n");

      Enumeration records = route.getRecords();

      while (records.hasMoreElements())
        {
         route_record rec = (route_record)records.nextElement();

         if (rec != null)
           {
            text.append("<option value=\"");
            text.append("" + indx);
            text.append("\">");
            text.append(escapeHtml(rec.getHeader()));
            text.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
            text.append(escapeHtml(rec.getTemplate()));
            text.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
            text.append(escapeHtml(rec.getDestination()));
            text.append("</option>");
          }
         indx++;
        }
      text.append("</select></td>\n");
      text.append("<td align=left valign=top><input type=button value=Delete onClick=\"javascript:f('" + DEL + "')\">");

      text.append("<p><input type=button value=\"Save   \" onClick=\"javascript:f('" + SAVE + "')\"></td>");

      text.append("</tr>\n");

      text.append("<tr><td colspan=2>&nbsp;</td></tr>\n");

        // set a drop down list to operate with addresses
      text.append("<tr><td align=center>");
      // The values "A" and "R" are the codes that route_record.isSuitable tests for User-Agent and
      // Referer.
      text.append("<i>Header:</i> <select name=\"" + HEADER + "\"><option value=\"A\">User-Agent</option>\n<option value=\"R\">Referer</option></select>&nbsp;");

      text.append("<i>Template</i> <input type=text size=15 maxlength=15 name=\""+ TEMPLATE + "\">&nbsp;&nbsp;");
      text.append("<i>URL:</i> <input type=text size=20 name=\""+ DESTINATION + "\">");

      text.append("</td>\n");
       
     
      text.append("<td align=left><input type=button value=\"Add     \" onClick=\"javascript:f('" + ADD + "')\">");

      text.append("</td></tr>\n");

      text.append("</form>\n");

      text.append("</table>\n");

      // msg is written without escaping; the callers here pass only fixed strings or null.
      if (msg != null)
        {
         text.append("<p><i>");
         text.append(msg);
         text.append("</i></p>\n");
        }
      text.append("<p>&nbsp;<p>&nbsp;<p>");
      text.append(CPR + VERSION);
      text.append("</body>\n");
      text.append("</html>\n");

      response.setContentType("text/html");
      PrintWriter out = response.getWriter();
      out.println(text.toString());
      out.flush();
      out.close();
     }

   /**
    *  Delete a record
    */
   private void delPage(String url_ref, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
     {
      Route route = (Route)(getServletConfig().getServletContext().getAttribute(AGENTFILTER));

      String rec = request.getParameter(RECORD);

      // Both a missing selection and the NONE header row leave the records unchanged.
      if (rec != null && (!rec.equals(NONE)))
        {
         try
           {
            // Any failure, such as a non-numeric value, is swallowed and the page is simply
            // redrawn; an index past the end matches nothing in delRoute.
            route.delRoute(Integer.parseInt(rec));
           }
         catch (Exception ex)
           {
           }
         
        }

      mainPage(url_ref,request,response,null);
     }

   /**
    *  Add a record
    */
   private void addPage(String url_ref, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
     {
      String header = request.getParameter(HEADER);
      String template = request.getParameter(TEMPLATE);
      String destination = request.getParameter(DESTINATION);

      String msg = null;

      // The browser sends empty strings for blank fields, so the trim and length test below
      // catches those, while this test covers parameters that are absent.
      if (template == null || destination == null)
        {
         msg = "Please, type template and URL";
        }
      else
        {
         template = template.trim();
         destination = destination.trim();
   
         if (template.length() <= 0 || destination.length() <= 0 )
           {
            msg = "Please, type template and URL";
           }
         else
           {
            Route route = (Route)(getServletConfig().getServletContext().getAttribute(AGENTFILTER));
   
            // The record is added only in memory; it becomes active for the filter right away but
            // reaches the file only through Save.
            route.addRoute(header,template,destination);
           }
        }

      mainPage(url_ref,request,response,msg);
     }

   /**
    *  Save information to file
    */
   private void savePage(String url_ref, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
     {
      String msg = null;

      Route route = (Route)(getServletConfig().getServletContext().getAttribute(AGENTFILTER));

      if (data_file == null)
        {
         msg = "Could not save data";
        }
      else
        {
         // saveFile reports any I/O failure as false, which becomes the message shown under the
         // form.
         if (!route.saveFile(context,data_file))
          {
           msg = "Could not save data";
          }
        }

      mainPage(url_ref,request,response,msg);
     }

   /**
    *  Return a title of each page
    */
   private String getTitle()
     {
      return "<title>Agent filtering</title>";
     }

   /**
    *  Escape HTML special characters
    */
   private String escapeHtml(String s)
     {
      // A null input gives null, which StringBuffer.append writes as the text "null".
      if (s == null)
        return null;

      StringBuffer buf = new StringBuffer();

      for (int i = 0; i < s.length(); i++)
        {
         char c = s.charAt(i);

         switch (c)
           {
            // For example "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;", safe inside both element
            // text and quoted attributes.
            case '<':  buf.append("&lt;");   break;
            case '>':  buf.append("&gt;");   break;
            case '&':  buf.append("&amp;");  break;
            case '"':  buf.append("&quot;"); break;
            case '\'': buf.append("&#39;");  break;
            default:   buf.append(c);
           }
        }
      return buf.toString();
     }
  }
