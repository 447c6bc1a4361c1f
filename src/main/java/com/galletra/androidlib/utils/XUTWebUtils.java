package com.galletra.androidlib.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.velletia.app.shared.LoggingTags;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class XUTWebUtils{
    
    
    /**
     * 
     * @param parentView Activity or View initialize this WebView
     * @param webviewRessourceId ID of WebView inside .xml file.
     * @param enableJavascript Enables javascript in browser, e.g. if javascript code is needed in html code
     * @param encoding "UTF-8" for example
     * @param uiAboutTxtFileId R.raw.foo_bar.txt e.g. a UTF-8 .txt, .htm or .html file in R.raw
     * @param urlOfHtmFile  base URL passed to the WebView, e.g. "file:///android_asset/"; may be <code>null</code>
     */
    public static void initAndShowWebviewWithLocalRessource(Activity parentView, int webviewRessourceId, boolean enableJavascript, String encoding, int uiAboutTxtFileId, String urlOfHtmFile){
        WebView myWebView = (WebView)parentView.findViewById(webviewRessourceId);
        // JavaScript is switched on before the content is loaded, so scripts in the page can run.
        myWebView.getSettings().setJavaScriptEnabled(enableJavascript);
        initWebViewWithLocalRessource(parentView, myWebView, encoding, uiAboutTxtFileId, urlOfHtmFile);
        // Raises the WebView above its sibling views in the same parent.
        myWebView.bringToFront();
    }
    
    /**
     * 
     * @param parentView Activity or View initialize this WebView
     * @param webviewRessourceId ID of WebView inside .xml file.
     * @param enableJavascript Enables javascript in browser, e.g. if javascript code is needed in html code
     * @param enableZoomFeatures Enables built-in Zoom features, e.g. via pinching with two fingers 
     * @param encoding "UTF-8" for example
     * @param uiAboutTxtFileId ID of a string resource holding the http address, e.g. http://www.google.de
     */
    public static void initAndShowWebviewWithNetworkLink(Activity parentView, int webviewRessourceId, boolean enableJavascript, boolean enableZoomFeatures, String encoding, int uiAboutTxtFileId){
        WebView myWebView = (WebView)parentView.findViewById(webviewRessourceId);
        String url = parentView.getString(uiAboutTxtFileId);
        myWebView.loadUrl(url);
        initWebviewSettings(myWebView, enableJavascript, enableZoomFeatures);
        myWebView.bringToFront();
    }
    

    /**
     * 
     * @param parentView Activity or View initialize this WebView
     * @param webviewRessourceId ID of WebView inside .xml file.
     * @param enableJavascript Enables javascript in browser, e.g. if javascript code is needed in html code
     * @param enableZoomFeatures Enables built-in Zoom features, e.g. via pinching with two fingers
     * @param encoding "UTF-8" for example
     * @param url_aboutTxtFile     http address, e.g. http://www.google.de
     */
    public static void initAndShowWebviewWithNetworkLink(Activity parentView, int webviewRessourceId, boolean enableJavascript, boolean enableZoomFeatures, String encoding, String url_aboutTxtFile){
        initAndShowWebviewWithNetworkLink(parentView, webviewRessourceId, enableJavascript, enableZoomFeatures, encoding, url_aboutTxtFile, false);
    }
    
    
    /**
     * 
     * @param parentView Activity or View initialize this WebView
     * @param webviewRessourceId ID of WebView inside .xml file.
     * @param enableJavascript Enables javascript in browser, e.g. if javascript code is needed in html code
     * @param enableZoom Enable zoom with two fingers
     * @param encoding "UTF-8" for example
     * @param url_aboutTxtFile     http address, e.g. http://www.google.de
     * @param enableWideViewPort Makes website to fit it into the given width of the device
     */
    public static void initAndShowWebviewWithNetworkLink(Activity parentView, int webviewRessourceId, boolean enableJavascript, boolean enableZoom, String encoding, String url_aboutTxtFile, boolean enableWideViewPort){
        WebView myWebView = (WebView)parentView.findViewById(webviewRessourceId);
        myWebView.loadUrl(url_aboutTxtFile);
        initWebviewSettings(myWebView, enableJavascript, enableZoom);
        // enableWideViewPort: fit it into the given width of the WebView. Now, the html page fits always to device screen.
        if(enableWideViewPort){
            // Together these zoom out to the page overview so the page width fits the WebView.
            myWebView.getSettings().setLoadWithOverviewMode(true);
            myWebView.getSettings().setUseWideViewPort(true);
        }
        myWebView.bringToFront();
    }
 
    
    
    /**
     * Initializes WebView with some essential formatting settings for optimized appearance when displaying html pages.
     * @param myWebView {@link WebView}
     * @param enableJavascript Enables javascript in browser, e.g. if javascript code is needed in html code
     * @param enableZoom Enable zoom with two fingers
     */
    @SuppressWarnings("deprecation")
    private static void initWebviewSettings(WebView myWebView, boolean enableJavascript, boolean enableZoom){
        myWebView.getSettings().setJavaScriptEnabled(enableJavascript);
        
        // Built-in controls and zoom support are switched together, so pinch zoom is either fully
        // on or fully off.
        myWebView.getSettings().setBuiltInZoomControls(enableZoom);
        myWebView.getSettings().setSupportZoom(enableZoom);
        
        myWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                // Every link, external ones included, is loaded in this WebView instead of being
                // handed to another app.
                view.loadUrl(url);
                return false; // keeps navigation inside this WebView
           }
        });
    }

    
    /**
     * Loads the content of a raw resource as html into the given WebView.
     * @param myContext {@link Context} used to open the raw resource
     * @param myWebView {@link WebView} showing the content
     * @param encoding  "UTF-8" for example
     * @param uiAboutTxtFileId R.raw.foo_bar.txt e.g. a UTF-8 .txt, .htm or .html file in R.raw
     * @param urlOfHtmFile base URL passed to the WebView; may be <code>null</code>
     */
    public static void initWebViewWithLocalRessource(Context myContext, WebView myWebView, String encoding,  int uiAboutTxtFileId, String urlOfHtmFile){
        InputStream in = myContext.getResources().openRawResource(uiAboutTxtFileId);
        if(in != null){
            try{
                // The buffer size comes from available() and is filled by a single read; a
                // resource reporting 0 bytes is skipped and the WebView keeps its current content.
                int availableBytes = in.available();
                
                if(availableBytes > 0){
                    byte[] b = new byte[availableBytes];
                    in.read(b);
                    
                    // Decodes with the platform default charset; the encoding parameter is passed
                    // only to the WebView.
                    String htmldata = new String(b);
                    // The base URL resolves relative links and images in the html; with null the
                    // WebView uses about:blank.
                    myWebView.loadDataWithBaseURL(urlOfHtmFile, htmldata, "text/html", encoding, null);
                }
            }catch(IOException e){
                // ignored, the WebView stays unchanged
            }finally{
                try{
                    in.close();
                }catch(IOException e){
                    // closing failed, nothing more to do
                }
            }
        }        
    }
    
    
    public static boolean loadImageFromUrlToImageView(ImageView image, String strFilePath){
        if (image!=null){
            try {
                // Network access and decoding run on the calling thread; any thrown error is
                // logged and false is returned. A null ImageView also gives false without loading
                // anything.
                InputStream in = (InputStream)new URL(strFilePath).getContent();
                try {
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    image.setImageBitmap(bmp);
                } finally {
                    in.close();
                }
                return true;
            } catch (Throwable t) {
                Log.e(LoggingTags.TAG_MODEL, "Error loading Image",t);
            }
        }        
        return false;
    }
    
    
    
    
    public static String loadHTMLFromUrlToString(String urlString) {
        InputStream is = null;
        // This message is returned when an exception occurs before the first readLine;
        // once the page is read to its end, line holds the page's text.
        String line = "Webseite konnte nicht geladen werden.";
        try {
            URL url = new URL(urlString);
            is = url.openStream();
            // Without an explicit charset the reader uses the platform default.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder page = new StringBuilder();
            while((line = br.readLine()) != null){
                page.append(line).append('\n');
            }            
            line = page.toString();
        }catch(MalformedURLException mue){
            mue.printStackTrace();
        }catch(IOException ioe){
            ioe.printStackTrace();
        }finally{
            // is stays null when parsing the URL or opening the stream fails, so closing is
            // skipped then.
            if(is != null){
                try{
                    is.close();
                }catch(IOException ioe){
                    // closing failed, nothing more to do
                }
            }
        }
        
        return line;
    }
    
}
