/*
 * Runs the filter and management servlet as deployed by the project's web.xml inside embedded
 * Jetty, and drives them over HTTP. Each test starts from a fresh temporary web root holding a
 * two-route data file and two static pages, so changes made through the management form never
 * carry over between tests. Requests go through get, which sets one header, or through manage,
 * which posts a form to the management servlet and returns its page. A second context at /bare
 * mounts the servlet without its config parameter to reach its error path.
 */
package com.cj.agentflt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 *  The filter and the management servlet deployed by the real web.xml
 *  in embedded Jetty, the web application's root in a temporary folder
 */
public class AgentRouteWebTest
  {
   @Rule
   public TemporaryFolder root = new TemporaryFolder();

   private Server server;
   private String base;
   private File data;
   private HttpClient client = HttpClient.newHttpClient();

   @Before
   public void start() throws Exception
     {
      // The data file sits in WEB-INF of the web root; saveWritesDataFile reads it back and
      // replaces it, so its path is kept in a field.
      data = new File(root.newFolder("WEB-INF"), "agentroute.txt");
      // Tab-separated header, template and destination: an A route forwarding iPhone or Android
      // agents to /mobile.html, and an R route redirecting referrers that match the escaped-dot
      // pattern.
      write(data, "A\tiPhone|Android\t/mobile.html\nR\tsearch\\.example\thttp://m.example.com/\n");
      write(new File(root.getRoot(), "mobile.html"), "mobile page");
      write(new File(root.getRoot(), "index.html"), "desktop page");

      WebAppContext webapp = new WebAppContext(root.getRoot().getPath(), "/");
      // This is a relative path, so it resolves against the working directory and the tests must
      // run from the project root.
      webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");

      // the servlet alone, with no config init-parameter
      ServletContextHandler bare = new ServletContextHandler();
      bare.setContextPath("/bare");
      bare.addServlet(AgentRouteServlet.class, "/agentroute");

      // Port 0 lets the OS pick a free port; the actual port is read back from the connector once
      // the server has started.
      server = new Server(new InetSocketAddress("127.0.0.1", 0));
      server.setHandler(new ContextHandlerCollection(bare, webapp));
      server.start();
      base = "http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
     }

   @After
   public void stop() throws Exception
     {
      server.stop();
     }

   @Test
   public void filterForwardsRedirectsAndPassesThrough() throws Exception
     {
      // An Android agent is forwarded on the server side, so the response is status 200 with the
      // mobile page's body rather than a redirect.
      HttpResponse<String> res = get("/index.html", "User-Agent", "Mozilla/5.0 (Linux; Android 14)");
      assertEquals(200, res.statusCode());
      assertEquals("mobile page", res.body());

      res = get("/index.html", "Referer", "http://search.example/?q=shoes");
      assertEquals(302, res.statusCode());
      assertEquals("http://m.example.com/", res.headers().firstValue("Location").get());

      // An agent that matches no route falls through to the static index.html.
      assertEquals("desktop page", get("/index.html", "User-Agent", "Mozilla/5.0 (X11; Linux)").body());
     }

   @Test
   public void pageListsRoutesOfDataFile() throws Exception
     {
      String page = manage("");
      // Records are listed in file order with indexes from 0, and their fields are joined by five
      // non-breaking spaces.
      assertTrue(page.contains("<option value=\"0\">A&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;iPhone|Android&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;/mobile.html</option>"));
      assertTrue(page.contains("<option value=\"1\">R&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;search\\.example&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;http://m.example.com/</option>"));
     }

   @Test
   public void addRoute() throws Exception
     {
      assertTrue(manage("act=add&header=A&template=Opera&dest=/mobile.html").contains("Opera&nbsp;"));
      assertEquals("mobile page", get("/index.html", "User-Agent", "Opera/9.80").body());

      // In form encoding + decodes to a space, so the template is blank and the route is refused.
      String page = manage("act=add&header=A&template=+&dest=/other.html");
      assertTrue(page.contains("Please, type template and URL"));
      assertFalse(page.contains("/other.html"));
     }

   @Test
   public void deleteRouteByIndex() throws Exception
     {
      // A non-numeric index deletes nothing.
      assertTrue(manage("act=del&ind=none").contains("iPhone|Android"));

      String page = manage("act=del&ind=0");
      assertFalse(page.contains("iPhone|Android"));
      // The remaining record moves up to index 0.
      assertTrue(page.contains("<option value=\"0\">R&nbsp;"));
      assertEquals("desktop page", get("/index.html", "User-Agent", "iPhone").body());
     }

   @Test
   public void saveWritesDataFile() throws Exception
     {
      manage("act=add&header=R&template=news&dest=/mobile.html");
      assertFalse(manage("act=save").contains("Could not save data"));

      Route route = new Route();
      assertTrue(route.readFile(null, data.getPath()));
      List<String> rows = new ArrayList<String>();
      for (Enumeration e = route.getRecords(); e.hasMoreElements();)
        {
         route_record rec = (route_record)e.nextElement();
         rows.add(rec.getHeader() + " " + rec.getTemplate() + " " + rec.getDestination());
        }
      // The added route reached the file only through save, and it comes last, after the two
      // loaded routes.
      assertEquals(List.of("A iPhone|Android /mobile.html", "R search\\.example http://m.example.com/", "R news /mobile.html"), rows);

      // Replacing the file with a directory makes the next save fail, and the page reports the
      // error.
      assertTrue(data.delete() && data.mkdir());
      assertTrue(manage("act=save").contains("Could not save data"));
     }

   @Test
   public void errorPageWithoutConfig() throws Exception
     {
      assertTrue(get("/bare/agentroute", "User-Agent", "Mozilla").body().contains("Could not get an initial parameter config"));
     }

   private HttpResponse<String> get(String path, String header, String value) throws Exception
     {
      HttpRequest req = HttpRequest.newBuilder(URI.create(base + path)).header(header, value).build();
      return client.send(req, HttpResponse.BodyHandlers.ofString());
     }

   // post the management form
   private String manage(String form) throws Exception
     {
      HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/agentroute"))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString(form)).build();
      return client.send(req, HttpResponse.BodyHandlers.ofString()).body();
     }

   /**
    * Uses the platform default charset; RouteTest shares this helper.
    */
   static void write(File f, String text) throws Exception
     {
      Files.write(f.toPath(), text.getBytes());
     }
  }
