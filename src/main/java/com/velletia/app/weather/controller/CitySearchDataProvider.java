/*
 * Looks up cities in a remote XML feed, either by a search term or by nearest coordinates, and
 * turns each city element's attributes into a CityModel. Both public searches format a URL and
 * pass it to searchWithUrl, which downloads and parses the document, collects the cities and logs
 * an analytics event. Failures are caught in the public methods, which then return an empty list
 * or null instead of throwing. One lazily created instance is shared through getInstance, and
 * searchWithString stores its latest arguments in that instance.
 */
package com.velletia.app.weather.controller;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLng;
import com.velletia.app.shared.LoggingTags;
import com.velletia.app.tabs.view.FragmentTabsActivity;
import com.velletia.app.weather.model.CityModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CitySearchDataProvider {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static CitySearchDataProvider mInstance;
    private String mSearchString;
    private String mLocaleString;

    /**
     * The name template takes the URL-encoded term and a language and asks for 20 results from
     * offset 0. The coordinate template takes two numbers printed with eight decimals and a
     * language.
     */
    private static final String SEARCH_URL_NAME = "http://cityfeed.example/service/CitySearchFeed.php?search=%s&lang=%s&offsetCity=0&limit=20";
    private static final String SEARCH_URL_LL = "http://cityfeed.example/service/CitySearchFeed.php?next=%1.8f,%1.8f&lang=%s";
    /**
     * Attribute names read from each city element, plus the tag name that marks a city element.
     */
    private static final String XML_TAG_ID = "id";
    private static final String XML_TAG_NAME = "name";
    private static final String XML_TAG_COUNTRY = "country-name";
    private static final String XML_TAG_PROVINCE = "province-name";
    private static final String XML_TAG_LATITUDE = "latitude";
    private static final String XML_TAG_LONGITUDE = "longitude";
    private static final String XML_TAG_CITY = "city";

    private CitySearchDataProvider() {
    }

    public static CitySearchDataProvider getInstance() {
        if (CitySearchDataProvider.mInstance == null) {
            CitySearchDataProvider.mInstance = new CitySearchDataProvider();
        }
        return CitySearchDataProvider.mInstance;
    }

    /**
     * Any failure, from encoding through download and parsing, is logged and turned into an empty
     * list, so callers cannot tell "no match" from an error.
     */
    public List<CityModel> searchWithString(String searchString, String locale) {
        // set search props.
        mSearchString = searchString;
        mLocaleString = locale;

        List<CityModel> cityInfoObjectList;
        try {
            // Encoding makes spaces and non-ASCII letters safe inside the query string, for
            // example "New York" becomes "New+York".
            String urlEncodedString = URLEncoder.encode(mSearchString, "UTF-8");
            final String url = String.format(SEARCH_URL_NAME, urlEncodedString, mLocaleString);
            cityInfoObjectList = searchWithUrl(url, urlEncodedString);

        } catch (Throwable throwable) {
            Log.e(LoggingTags.TAG_MODEL, "Error while Catching search data", throwable);
            cityInfoObjectList = new ArrayList<>();
        }

        return cityInfoObjectList;
    }

    public CityModel searchWithLocation(double latitude, double longitude, String locale) {
        CityModel cityInfoObject = null;

        try {
            // the feed expects longitude as 1. parameter and latitude as 2.
            final String url = String.format(Locale.US, SEARCH_URL_LL, longitude, latitude, locale);
            // Only the first city returned is used; an empty result or any failure leaves null.
            List<CityModel> cityList = searchWithUrl(url, null);
            if (cityList.size() > 0) {
                cityInfoObject = cityList.get(0);
            }
        } catch (Throwable throwable) {
            Log.e(LoggingTags.TAG_MODEL, "Error on Catching search data", throwable);
        }

        return cityInfoObject;
    }

    // is common method, called of both search methods.
    private List<CityModel> searchWithUrl(String url, String searchString) throws ParserConfigurationException, SAXException, IOException {
        // Exceptions from here propagate to the callers' catch blocks, and the finally block
        // closes the stream even when parsing throws. Entity references are kept as nodes instead
        // of being replaced by their text.
        URL citiesUrl = new URL(url);
        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
        documentFactory.setExpandEntityReferences(false);
        DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
        InputStream in = citiesUrl.openStream();
        Document doc;
        try {
            doc = documentBuilder.parse(new InputSource(in));
        } finally {
            in.close();
        }

        List<CityModel> cities = new ArrayList<>();

        // traverse XML DOM
        Element document = doc.getDocumentElement();
        if (document != null && document.hasChildNodes()) {
            // getElementsByTagName searches all descendants, so city elements are found at any
            // depth, and entries that fail to parse are dropped rather than aborting the list.
            NodeList citiesNodeList = document.getElementsByTagName(XML_TAG_CITY);
            for (int entry = 0; entry < citiesNodeList.getLength(); entry++) {
                Element cityElement = (Element) citiesNodeList.item(entry);

                CityModel city = parseCityInfo(cityElement);
                if (city != null) {
                    cities.add(city);
                }
            }
        }

        // This will log the event.
        if (searchString != null) {
            // Name searches attach the encoded term to the event, while location searches pass
            // null and log it without parameters. A download or parse failure throws before this
            // point, so no event is logged.
            Map<String, String> requestParameters = new HashMap<>();
            requestParameters.put("SearchString", searchString);
            FlurryAgent.logEvent(FragmentTabsActivity.FLURRY_TAG_CITY_REQUEST, requestParameters);
        } else {
            FlurryAgent.logEvent(FragmentTabsActivity.FLURRY_TAG_CITY_REQUEST);
        }

        return cities;
    }

    /**
     * getAttribute returns "" for a missing attribute, so absent text fields become empty strings.
     * A missing or non-numeric latitude or longitude makes parseDouble throw, and the whole city
     * then becomes null.
     */
    private CityModel parseCityInfo(Element cityElement) {
        CityModel city = null;
        try {
            city = new CityModel();
            city.setCode(cityElement.getAttribute(XML_TAG_ID));
            city.setName(cityElement.getAttribute(XML_TAG_NAME));
            city.setProvince(cityElement.getAttribute(XML_TAG_PROVINCE));
            city.setCountry(cityElement.getAttribute(XML_TAG_COUNTRY));

            final double lat = Double.parseDouble(cityElement.getAttribute(XML_TAG_LATITUDE));
            final double longt = Double.parseDouble(cityElement.getAttribute(XML_TAG_LONGITUDE));
            city.setCityLocation(new LatLng(lat, longt));

        } catch (Throwable throwable) {
            Log.e(LoggingTags.TAG_MODEL, "Error on Parsing City", throwable);
            city = null;
        }

        return city;
    }
}
