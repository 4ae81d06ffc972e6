package com.raldabex;

/**
 * Holds per-camera image sizes, indexed by the camera's position in Configuration.Cameras.
 */
class SystemState {
    private static int[]  camerasDataWidth;
    private static int[]  camerasDataHeight;  
    
    /**
     * @return JSON object with info on Version/Cameras/etc. about the server
     */
    public static String JSONConfigGet(){
        StringBuffer retJSON = new StringBuffer() ;
         
        // Build JSON string
        boolean rsep=false, csep=false;
        retJSON.append ("\r\n{\"hsycoconfig\":{");                   // Open root object
        retJSON.append ("\r\n\"version\":\"2.10.0 Build 0069\",");
        retJSON.append ("\r\n\"userversion\":\""+user.getUserVersion() +"\",");
        retJSON.append ("\r\n\"urlkey\":\""+Access.urlKey +"\",");
        // No trailing comma here, because each later section starts with its own ",\r\n" so that
        // the optional grid section can be left out.
        retJSON.append ("\r\n\"camerasrefreshmillis\":"+Configuration.CamerasRefreshMillis);

        // Write camera grids
        if (Configuration.CameraGrid!=null){                                                    // Grid Prepared
            // When CameraGrid is null the "cameragrids" key is omitted entirely rather than
            // written as an empty array.
            retJSON.append (",\r\n\"cameragrids\":[");                                          // Create Object
            for (int g=0; g<Configuration.CameraGrid.length; g++) {                             // For all prepared grids in a page
                if (Configuration.CameraGrid[g]!=null){                                         // If not empty
                    // rsep is shared by pages and rows. Clearing it here means the first row of a
                    // new page gets no leading comma. Null pages and rows are skipped and emit no
                    // separator.
                    if (rsep){ retJSON.append(","); rsep=false;}                                // Page Separator
                    retJSON.append("[");                                                        // One Page of grids
                    for (int r=0; r<Configuration.CameraGrid[g].length; r++){                   // for each row
                        if (Configuration.CameraGrid[g][r]!=null){                              // If not empty
                            if (rsep){ retJSON.append(","); rsep=false;}                        // Row Separator
                            retJSON.append("[");                                                //create row
                            for (int c=0; c<Configuration.CameraGrid[g][r].length; c++){        // for a camera in the row
                                if (csep) retJSON.append(","); else csep=true;                  // Col separator
                                // Cell values are written as they are, without quotes.
                                retJSON.append(Configuration.CameraGrid[g][r][c]);      
                            }
                            // Resetting csep makes each row start without a comma, e.g.
                            // [[1,2],[3]].
                            retJSON.append("]"); csep=false; rsep=true;                         // Close the row
                        }
                    }
                    retJSON.append("]"); csep=false; rsep=true;                                 // Close One Page of grids
                }
            }
            retJSON.append("]");                                                                // Close Object
        }
        
        // Write CamerasPTZ (camera capabilities): "ptz", "vptz", "rovio" or "null"
        csep=false;
        retJSON.append (",\r\n\"camerafeatures\":[");                       // Create Object
            for(int g=0;g<Configuration.CamerasPTZ.size();g++) {
                if (csep) retJSON.append(","); else csep=true;
                    String ptz= Configuration.CamerasPTZ.elementAt(g);
                    // Names are matched ignoring case, except the "samsung" prefix, which is
                    // case-sensitive. Unknown names give the quoted string "null", not JSON null.
                    if (ptz.equalsIgnoreCase("axis")) retJSON.append ("\"ptz\"");
                    else if (ptz.equalsIgnoreCase("axis-vptz")) retJSON.append ("\"vptz\"");
                    else if (ptz.equalsIgnoreCase("vptz")) retJSON.append ("\"vptz\"");
                    else if (ptz.equalsIgnoreCase("panasonic")) retJSON.append ("\"ptz\"");
                    else if (ptz.equalsIgnoreCase("mobotix")) retJSON.append ("\"ptz\"");
                    else if (ptz.equalsIgnoreCase("panasonic-wv")) retJSON.append ("\"ptz\"");
                    else if (ptz.equalsIgnoreCase("user")) retJSON.append ("\"ptz\"");
                    else if (ptz.equalsIgnoreCase("rovio")) retJSON.append ("\"rovio\"");
                    else if (ptz.startsWith("samsung")) retJSON.append ("\"ptz\"");
                    else retJSON.append ("\"null\"");
            }
        retJSON.append("]");                                              // Close Object

        // Write camera ids
        csep=false;
        retJSON.append (",\r\n\"cameraids\":[");                      // Create Object
        for(int g=0;g<Configuration.Cameras.size();g++){         // For each cams
            if (csep) retJSON.append(","); else csep=true;         // Col Separator
            retJSON.append('"');
            retJSON.append (Configuration.Cameras.elementAt(g));
            retJSON.append('"');
        }
        retJSON.append("]");                                              // Close Object
        
        // Write Camera sizes
        csep=false;
        retJSON.append (",\r\n\"camerasizes\":[");                      // Create Object
        // camerasDataWidth and camerasDataHeight must have at least Cameras.size() entries, or
        // this loop throws.
        for(int g=0;g<Configuration.Cameras.size();g++){         // For each cams
            if (csep) retJSON.append(","); else csep=true;         // Col Separator
            retJSON.append('[');
            retJSON.append (camerasDataWidth[g]);
            retJSON.append(',');
            retJSON.append (camerasDataHeight[g]);
            retJSON.append(']');
        }
        retJSON.append("]");                                              // Close Object
        
        // Closes both the "hsycoconfig" object and the root object.
        retJSON.append("\r\n}}");                                          // Close root object
        return retJSON.toString();
    }
}
