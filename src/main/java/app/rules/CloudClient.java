/*
 * Talks to a cloud storage host over HTTP or HTTPS: it builds folder-based URLs from a host, a
 * guid and a code, then downloads a file, uploads a file as multipart form data, or posts a code
 * check. The public entry points return a string: empty when host or guid is empty, otherwise an
 * error text, or on success either nothing (file transfers) or the reply body (code checks). URL
 * building goes through normalizeUrl, which reads and, with autoSelectScheme on, rewrites the
 * shared useHttps flag. The check-code URLs call buildCheckCode, which replaces the shared log
 * buffer on each call.
 */
package app.rules;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class CloudClient {
    /**
     * The three folder names form the fixed path prefix: data files live under
     * cloudFolder/dataFolder, the PHP scripts under cloudFolder/codeFolder.
     */
    static String cloudFolder = "cloud_tb";
    static String dataFolder = "data";
    static String codeFolder = "code";
    /**
     * Returned when the server has nothing at the URL, which HttpURLConnection reports as
     * FileNotFoundException.
     */
    public static String noDataMessage = "No data found!";
    /**
     * Used when a download exception has no message, and by submitRandomCode when the reply is
     * empty.
     */
    public static String fetchErrorMessage = "Error! Can not get information from the cloud. May be cloud is busy... Try again please";
    public static String sendErrorMessage = "Error! Can not send information to the cloud. May be cloud is busy... Try again please";

    /**
     * Debug trace of the last buildCheckCode call; it is null until the first call and replaced
     * with a new buffer on each call.
     */
    public static StringBuffer log = null;
    /**
     * cloudHost and cloudHostAlias are a pair that resolveHost and toAliasHost map onto each
     * other, ignoring case.
     */
    public static String cloudHost = "storage.example";
    public static String cloudHostAlias = "storage.example";
    /**
     * Chooses the scheme that normalizeUrl forces; normalizeUrl overwrites it whenever
     * autoSelectScheme is true.
     */
    public static boolean useHttps = false;
    public static boolean autoSelectScheme = false;
    public static final char separatorChars[] = new char[]{','};

    static String normalizeUrl(String url) {
        if (!Utils.isEmpty(url)) {
            url = url.toLowerCase();
            if (autoSelectScheme) {
                // Side effect on shared state: useHttps stays set for all later calls, false when
                // the URL contains ".ru" and true otherwise.
                useHttps = url.indexOf(".ru") < 0;
            }
            if (useHttps) {
                if (url.startsWith("https://")) {

                } else {
                    if (url.startsWith("http://"))
                        url = url.replace("http://", "https://");
                    else
                        url = "https://" + url;
                }
            } else {
                if (url.startsWith("http://")) {

                } else {
                    if (url.startsWith("https://"))
                        url = url.replace("https://", "http://");
                    else
                        url = "http://" + url;
                }
            }
        }
        return url;
    }

    /**
     * Streams the response body into outputFile, deleting any existing file first, and returns ""
     * on success. The URL is normalized here, so callers may pass one without a scheme. A
     * not-found reply makes getInputStream throw FileNotFoundException, which maps to
     * noDataMessage; any other failure returns the exception message or fetchErrorMessage.
     */
    static String downloadFile(String url1, File outputFile) {
        String result;
        HttpURLConnection conn = null;
        FileOutputStream fos = null;
        String url = normalizeUrl(url1);
        try {
            URL fileUrl = new URL(url);
            conn = (HttpURLConnection) fileUrl.openConnection();
            InputStream is = conn.getInputStream();
            // A status other than 200 that gets this far becomes an IOException, and its message
            // becomes the result.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                if (outputFile.exists())
                    outputFile.delete();
                fos = new FileOutputStream(outputFile);
                byte[] buffer = new byte[1024];
                int r;
                // Copies chunks of up to 1024 bytes until read returns -1 at end of stream.
                while ((r = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, r);
                }
            } else
                throw new IOException(conn.getResponseMessage());
            result = "";
        } catch (FileNotFoundException fne) {
            result = noDataMessage;
        } catch (Exception e) {
            String msg = e.getMessage();
            result = Utils.isEmpty(msg) ? fetchErrorMessage : msg;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // do nothing...
                }
            }
            if (conn != null)
                conn.disconnect();
        }
        return result;
    }

    /**
     * Download file over HTTP and stores to the specified file
     *
     * @return empty string on success; or error description on fail
     */
    public static String downloadData(String host, String guid, String code, File outputFile) {
        // An empty host or guid returns "" without any request, the same value that means success.
        return Utils.isEmpty(host) || Utils.isEmpty(guid) ? "" : downloadFile(buildDataUrl(host, guid, code), outputFile);
    }

    /**
     * Maps the alias to the real host, ignoring case; any other name, null included, is returned
     * unchanged.
     */
    public static String resolveHost(String name) {

        return cloudHostAlias.equalsIgnoreCase(name) ? cloudHost : name;
    }

    /**
     * Only the host goes through stripWww and normalizeUrl; guid is lowercased separately and code
     * is used as given. A fresh check code is generated on each call, so two calls give different
     * URLs.
     */
    static String buildCodeCheckUrl(String host, String guid, String code) {
        // D1 - guid
        // D2 - check code built from random digits and the current date
        // D3 - code
        String result =

                normalizeUrl(stripWww(host)) + '/'
                        + cloudFolder + '/'
                        + codeFolder +

                        "/tb_c.php?D1=" + guid.toLowerCase() + "?D2=" + buildCheckCode(guid.toLowerCase()) + "?D3=" + code
                        + "&submit=true";

        return result;
    }

    static String buildDataUrl(String host, String guid1, String code) {
        String guid = guid1.toLowerCase();
        String result = stripWww(host) + '/'
                + cloudFolder + '/'
                + dataFolder + '/'
                + guid.substring(0, 1) + '/' + guid.substring(1, 2) + '/' + guid + '/'
                + code;
        return result;

    }

    static String stripWww(String host) {
        return host.replace("www.", "");
    }

    /**
     * Builds a 15-character code from 13 random-based digits. A random offset ch1 in 1..5 goes
     * into the first digit, three date-derived digits go at positions ch1, ch1+3 and ch1+6, and
     * the guid characters at indexes ch1 and ch1+2 are appended. The guid therefore needs at least
     * 8 characters. The date fields come from a GMT calendar.
     */
    static String buildCheckCode(String guid) {
        log = new StringBuffer();
        log.append("guid: " + guid + "\n");

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date gmtDate = calendar.getTime();

        log.append("gtm: " + gmtDate.toString() + "\n");
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        int m = calendar.get(Calendar.MONTH) + 1;
        int y = calendar.get(Calendar.YEAR) - 2000;
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so dow is 0 for Sunday through 6 for Saturday,
        // and each value has a case below.
        int dow = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        log.append("d: " + d + " m: " + m + " y: " + y + " dow: " + dow + "\n");

        // Example: on Sunday the 5th of March, dow 0 gives s = 5 * 3 + 0 = 15, formatted as "015".
        int s = 0;
        switch (dow) {
            case 0:
            case 4:
                s = d * m + dow;
                break;
            case 2:
            case 5:
                s = 13 + d * dow;
                break;
            case 1:
            case 3:
            case 6:
                s = d * y + 3 + dow;
                break;
        }
        // The pattern pads to at least three digits; only the first three characters are used
        // below.
        String s1 = new DecimalFormat("000").format(s);
        log.append("s1: " + s1 + "\n");

        Random random = new Random();
        // Each factor is 0..999, so the product is at most 997002999 and fits in an int. Under the
        // 13-digit pattern, at least the first four digits are therefore zeros before they are
        // overwritten.
        long rand = random.nextInt(1000) * random.nextInt(1000) * random.nextInt(1000);
        String sss = new DecimalFormat("0000000000000").format(rand);

        StringBuilder s2 = new StringBuilder(sss);
        log.append("ret: " + s2 + "\n");

        // place the offset and the date-derived digits into the random digits
        int ch1 = random.nextInt(5) + 1;
        // Example: ch1 = 2 and s1 = "015" put '2' at index 0, '0' at 2, '1' at 5 and '5' at 8; the
        // highest index ever written is 11, which lies inside the 13 digits.
        s2.setCharAt(0, ("" + ch1).charAt(0));
        s2.setCharAt(ch1, s1.charAt(0));
        s2.setCharAt(ch1 + 3, s1.charAt(1));
        s2.setCharAt(ch1 + 6, s1.charAt(2));
        log.append("ret: " + s2 + "\n");

        String ret = s2.toString();
        // For ch1 = 2 this appends the guid characters at indexes 2 and 4.
        ret += guid.substring(ch1, ch1 + 1);
        ret += guid.substring(ch1 + 2, ch1 + 2 + 1);

        return ret;
    }

    /**
     * Uses the same layout as buildCodeCheckUrl but targets tb_u.php and adds action=upload; it
     * also regenerates the check code and the log.
     */
    static String buildUploadUrl(String host, String guid, String code) {
        String result =

                normalizeUrl(stripWww(host)) + '/'
                        + cloudFolder + '/'
                        + codeFolder +

                        "/tb_u.php?D1=" + guid.toLowerCase() + "?D2=" + buildCheckCode(guid.toLowerCase()) + "?D3=" + code
                        + "&submit=true&action=upload";
        return result;
    }

    /**
     * The inverse of resolveHost: the real host becomes the alias, and any other name is returned
     * as is.
     */
    public static String toAliasHost(String host) {
        return cloudHost.equalsIgnoreCase(host) ? cloudHostAlias : host;
    }

    /**
     * Post request to HTTP server
     *
     * @param urlPath
     * @return response body on success; or error description on fail
     */
    static String postRequest(String urlPath) {
        // Sends a POST with no body and reads the whole reply into a string using the platform
        // default charset. A status other than 200 returns the status message instead of the body;
        // other failures return noDataMessage, the exception message or sendErrorMessage.
        String result;
        URL url = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            url = new URL(urlPath);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            is = conn.getInputStream();

            // getInputStream above has already sent the request; a not-found reply never gets here
            // because it throws FileNotFoundException there.
            int status = conn.getResponseCode();
            String message = conn.getResponseMessage();
            if (status == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int r;
                while ((r = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, r);
                }
                result = new String(baos.toByteArray());
            } else
                result = message;

        } catch (FileNotFoundException fne) {
            result = noDataMessage;
        } catch (Exception e) {
            String msg = e.getMessage();
            result = Utils.isEmpty(msg) ? sendErrorMessage : msg;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
            if (conn != null)
                conn.disconnect();
        }
        return result;
    }

    public static String uploadData(String host, String guid, String code, File inputFile) {
        // An empty host or guid returns "" without uploading.
        return Utils.isEmpty(host) || Utils.isEmpty(guid) ? "" : uploadFile(buildUploadUrl(host, guid, code), inputFile);
    }

    public static String submitCode(String host, String guid, String code) {
        // Returns "" for an empty host or guid, otherwise the reply body or an error text from
        // postRequest.
        return Utils.isEmpty(host) || Utils.isEmpty(guid) ? "" : postRequest(buildCodeCheckUrl(host, guid, code));
    }

    /**
     * Builds a throwaway guid from one random digit c (0..8) and submits it with code "17".
     * Example: c = 3 gives d = 3003 + 500000 = 503003 and guid "50300312345678901". An empty reply
     * becomes fetchErrorMessage, so a non-empty host never yields "".
     */
    public static String submitRandomCode(String host) {
        if (Utils.isEmpty(host))
            return "";
        Random r = new Random();
        int c = r.nextInt(9);
        int d = c * 1000 + c;
        d += (c + 2) * 100000;
        // the digits are appended as text, not added
        String result = submitCode(host, d + "12345678901", "17");
        return Utils.isEmpty(result) ? CloudClient.fetchErrorMessage : result;
    }

    /**
     * Upload file to HTTP server
     *
     * @param urlSubmit
     * @param inputFile
     * @return empty string on success; or error description on fail
     */
    static String uploadFile(String urlSubmit, File inputFile) {
        // A missing file returns "" at once, the same value that means success.
        if (!inputFile.exists())
            return "";
        String result = ""; // no errors found
        final String Boundary = "*****";
        final String crlf = "\r\n";
        final String twoHyphens = "--";

        URL connectURL = null;
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        FileInputStream fis = null;

        try {
            String fileName = inputFile.getName();
            fis = new FileInputStream(inputFile);
            connectURL = new URL(urlSubmit);
            conn = (HttpURLConnection) connectURL.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + Boundary);

            dos = new DataOutputStream(conn.getOutputStream());
            // The body is the boundary line, a header naming the part "file" with the file's name,
            // a blank line, the file bytes, a CRLF and the closing boundary with two trailing
            // hyphens. The boundary must match the one in the Content-Type header.
            dos.writeBytes(twoHyphens + Boundary + crlf);
            dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""
                    + fileName + "\"" + crlf);
            dos.writeBytes(crlf);
            int bytesAvailable = Math.min(fis.available(), 8192);
            byte[] buffer = new byte[bytesAvailable];
            while (fis.read(buffer, 0, bytesAvailable) > 0) {
                dos.write(buffer, 0, bytesAvailable);
                bytesAvailable = Math.min(fis.available(), 8192);
            }
            dos.writeBytes(crlf);
            dos.writeBytes(twoHyphens + Boundary + twoHyphens + crlf);

            // getResponseCode completes the request and waits for the reply; any status other than
            // 200 makes the status message the result, while 200 keeps the empty result.
            int status = conn.getResponseCode();
            String message = conn.getResponseMessage();

            if (status != HttpURLConnection.HTTP_OK)
                result = message;

            dos.flush();
        } catch (FileNotFoundException fne) {
            // Raised when the input file cannot be opened, for example if it was removed after the
            // exists check.
            result = noDataMessage;
        } catch (Exception e) {
            String msg = e.getMessage();
            result = Utils.isEmpty(msg) ? sendErrorMessage : msg;
        } finally {
            // Closes both streams and disconnects on every path, ignoring close errors.
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e2) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e2) {
                }
            }
            if (conn != null)
                conn.disconnect();
        }
        return result;
    }
}
