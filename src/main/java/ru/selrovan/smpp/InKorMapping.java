/*
 * Maps a phone address to the name of a delivery route. On first use it loads
 * InKorMapping.properties, where each key is a route name and each value a comma-separated list of
 * address masks. Each mask goes into a RouteMasks table with its key's index in deliverRoutes, and
 * lookup turns the found index back into the key.
 */
package ru.selrovan.smpp;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

public class InKorMapping {
    private static Category logger = Category.getInstance(InKorMapping.class);
    private RouteMasks routes = new RouteMasks();
    private ArrayList deliverRoutes = new ArrayList();

    private static InKorMapping instance = null;

    private InKorMapping() {
        init();
    }

    public static InKorMapping getInstance() {
        if (instance == null)
            instance = new InKorMapping();
        return instance;
    }

    private void init() {
        Properties config = null;
        try {
            config = new Properties();
            // The resource name is the simple class name plus ".properties", looked up through the
            // class loader.
            InputStream in = this.getClass().getClassLoader().getResourceAsStream(
                    this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1) + ".properties");
            try { config.load(in); } finally { in.close(); }
        } catch (Exception e) {
            logger.error("Could not load InKorMapping configuration from " +
                    this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1) +
                    ".properties, " + e.getMessage());
        }
        // config is created before loading, so after a logged load failure this loop runs on that
        // Properties object instead of null.
        Enumeration e = config.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String value = config.getProperty(key, "").trim();
            if (logger.isDebugEnabled())
                logger.debug("Parse line " + key + "=" + value);
            // Keys with an empty value get no index, so indices stay aligned with deliverRoutes.
            // Order follows Properties enumeration, not file order.
            if (value.equals(""))
                continue;
            StringTokenizer st = new StringTokenizer(value, ",");
            deliverRoutes.add(key);
            while (st.hasMoreTokens()) {
                try {
                    String token = (String) st.nextElement();
                    // The key was just appended, so size minus 1 is its index. For example,
                    // a=7911,7912 and b=7913 give both masks of a one index and 7913 another.
                    routes.add(token, deliverRoutes.size() - 1);
                    if (logger.isDebugEnabled())
                        logger.debug("Added " + key + "(" + (deliverRoutes.size() - 1) + ")=" + token + " ...");
                } catch (Exception e1) {
                    logger.warn("Could not parse " + key + "=" + value +
                            " string from InKorMapping configuration.", e1);
                }
            }
        }
    }

    public String lookup(String address) {
        int idx = routes.lookup(address);
        if (logger.isDebugEnabled())
            logger.debug("For address=" + address + " founded InKor value=" + ((idx == -1) ? "NULL" : (String) deliverRoutes.get(idx)));
        if (idx > -1) {
            return (String) deliverRoutes.get(idx);
        } else {
            return null;
        }
    }

    class SubAddress {
        String defined;
        String value = null;

        public SubAddress(String addr, int len) {
            this.defined = addr.substring(0, len);
        }

        public SubAddress(String addr, int len, String value) {
            this.defined = addr.substring(0, len);
            this.value = value;
        }

        /**
         * Compares against a Record by its fixed prefix, and also by value when this SubAddress
         * has one; anything else falls back to identity.
         */
        public boolean equals(Object obj) {
            if (obj instanceof Record) {
                Record record = (Record) obj;
                if (this.value == null)
                    return this.defined.equals(record.defined);
                else return this.defined.equals(record.defined) && this.value.equals(record.value);
            }
            return super.equals(obj);
        }

    }

    class Record {
        int maskLen;
        int definedLen;
        String defined;
        String value;

        public Record(String mask, String value) {
            // A leading "." keeps only the text after the last "." and a leading "+" is dropped.
            // Then the part before the first "?" becomes the fixed prefix. For example, "+7912???"
            // gives maskLen 7, definedLen 4 and defined "7912", and toString rebuilds
            // "7912???/value".
            if (mask.startsWith(".")) {
                mask = mask.substring(mask.lastIndexOf(".") + 1);
            } else if (mask.startsWith("+")) {
                mask = mask.substring(1);
            }
            this.value = value;
            maskLen = mask.length();
            definedLen = mask.indexOf('?');
            if (definedLen == -1) {
                definedLen = maskLen;
                defined = new String(mask);
            } else {
                defined = mask.substring(0, definedLen);
            }
        }

        public String toString() {
            StringBuffer sb = new StringBuffer(defined);
            for (int i = definedLen; i < maskLen; i++) {
                sb.append("?");
            }
            sb.append("/");
            sb.append(value);
            return sb.toString();
        }
    }
}
