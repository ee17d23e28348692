/*
 * Holds one list row: its description, the record ids used for thumbnail lookups, the current
 * quantity as text, and that quantity's maximum.
 */
package com.example.mpkooperacja;

public class Details {

        public String txt;
        public String oid;
        public String oidartdet;
        public String val;
        public String oidzp;
        public int max;
        public boolean doReplace;

        public Details(String atxt, String aoid,String aoidartdet,String aoidzp,int amax,int anval,boolean adoReplace) {
            txt = atxt;
            // Stored as decimal text, for example 5 becomes "5", because the row view and the
            // picker both take it as a string.
            val = "" + anval;
            max = amax;
            oid = aoid;
            oidzp = aoidzp;
            oidartdet = aoidartdet;
            doReplace = adoReplace;
        }
    }
