/*
 * Checks Route.readFile parsing and route_record.isSuitable matching directly, without a server.
 * The parse test mixes lines that must be dropped with two valid ones and walks the resulting
 * records in order. The match test shows that each record consults only the header its letter
 * selects.
 */
package com.cj.agentflt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Enumeration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RouteTest
  {
   @Rule
   public TemporaryFolder dir = new TemporaryFolder();

   @Test
   public void readFileSkipsCommentsBlankAndMalformedLines() throws Exception
     {
      File f = dir.newFile("routes.txt");
      // Both comment styles, a blank line and a two-field line are skipped; the last line checks
      // that a lowercase header and spaces around the destination are normalised.
      AgentRouteWebTest.write(f, "# header\ttemplate\tdestination\n"
                               + "// A\tOpera\t/opera.html\n"
                               + "\n"
                               + "A\tno-destination\n"
                               + "A\tiPhone\t/mobile.html\n"
                               + "r\tsearch\t http://m.example.com/ \n");
      Route route = new Route();
      assertTrue(route.readFile(null, f.getPath()));

      Enumeration records = route.getRecords();
      route_record rec = (route_record)records.nextElement();
      assertTrue(rec.equals("A", "iPhone", "/mobile.html"));
      // An A record forwards, while the R record below redirects.
      assertFalse(rec.getRedirect());
      rec = (route_record)records.nextElement();
      assertTrue(rec.equals("R", "search", "http://m.example.com/"));
      assertTrue(rec.getRedirect());
      assertFalse(records.hasMoreElements());

      // A missing file makes readFile return false.
      assertFalse(route.readFile(null, new File(dir.getRoot(), "missing.txt").getPath()));
     }

   @Test
   public void recordMatchesItsHeaderOnly()
     {
      route_record agent = new route_record("A", "iPhone|Android", "/mobile.html");
      assertTrue(agent.isSuitable("Mozilla/5.0 (Linux; Android 14)", null));
      assertTrue(agent.isSuitable("Mozilla/5.0 (iPhone)", null));
      assertFalse(agent.isSuitable("Mozilla/5.0 (X11)", "http://iPhone.example/"));
      // A null agent fails the match without throwing, even when the referrer contains the
      // template.
      assertFalse(agent.isSuitable(null, "http://iPhone.example/"));

      route_record referrer = new route_record("R", "search\\.example", "http://m.example.com/");
      assertTrue(referrer.isSuitable(null, "http://search.example/?q=x"));
      // The escaped dot matches only a literal dot, and the agent argument is ignored.
      assertFalse(referrer.isSuitable("search.example", "http://searchXexample/"));
      assertFalse(referrer.isSuitable("search.example", null));
     }
  }
