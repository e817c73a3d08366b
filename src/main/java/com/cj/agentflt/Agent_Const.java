/*
 * Shared constants: version text, the init parameter name, the empty-selection value and the
 * context attribute key that links the filter and servlet.
 */
package com.cj.agentflt;

/**
 *  Constants
 */
public interface Agent_Const
  {
   final String VERSION      = "ver. 1.9";
   final String CPR          = "&copy; <a href=\"mailto:info@vendor.example\">Vendor</a>&nbsp;&nbsp;";
   final String CONFIG       = "config";
   final String NONE         = "none";
   final String AGENTFILTER  = "cjagentfltr2005";
  }
