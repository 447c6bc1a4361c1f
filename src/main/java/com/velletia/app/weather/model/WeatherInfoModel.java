/*
 * Represents the weather for one city, where the model that has forecast days holds them in
 * mFollowingDays. The constructor computes sunrise and sunset for the city's coordinates once, and
 * the day/night checks in getWeatherSymbol and getTitleResourceIdForWeatherInfo compare the
 * current time against those values. getWeatherStateForWeatherInfo turns the weather code, cloud
 * amount, temperature and rain chance into an EWeatherState, which the title lookup maps to a
 * string resource. toContentValues serializes the whole object with Gson into the columns of
 * WeatherTable, and fromContentValues rebuilds a model from that JSON.
 */
package com.velletia.app.weather.model;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.Gson;
import com.velletia.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import com.kosherjava.zmanim.AstronomicalCalendar;
import com.kosherjava.zmanim.util.GeoLocation;

public class WeatherInfoModel {
    public static final int     NOW = -1;

    private Calendar        mWeatherDate = null;
    private Calendar        mUpdateDate = null;
    private String          mWeatherDescription;
    private String          mWeatherSymbol;
    private int             mWeatherCode;
    private int             mCloudAmount;
    private double          mCurrentTemperature;
    private double          mMaxTemperature;
    private double          mMinTemperature;
    private double          mRainFall;
    private double          mRainChance;
    private double          mWindSpeed;
    private double          mWindDirection;
    private CityModel       mCity = null;
    /**
     * Never null. addFollowingDay fills it, and its size decides isForToday.
     */
    private List<WeatherInfoModel>
                            mFollowingDays = new ArrayList<WeatherInfoModel>();
    private long            mLastSuccessfulWeatherTime = 0l;
    // used for DB storage
    private String          cityCode;
    /**
     * Set only when the constructor receives a city; otherwise both stay null and isDayTime
     * reports night, because Calendar.after(null) returns false.
     */
    private Calendar        mSunrise;
    private Calendar        mSunset;

    /**
     * Get the date contained in this weather model
     * @return The weather date
     */
    public Calendar getWeatherDate() {
        return mWeatherDate;
    }

    /**
     * Set the date contained in this weather model
     * @param weatherDate The date for the weather model
     */
    public void setWeatherDate(Calendar weatherDate) {
        mWeatherDate = weatherDate;
    }

    /**
     * Get the update date for this weather model element
     * @return The update date
     */
    public Calendar getUpdateDate() {
        return mUpdateDate;
    }

    /**
     * Set the update date for this weather model element
     * @param updateDate the update date to set
     */
    public void setUpdateDate(Calendar updateDate) {
        mUpdateDate = updateDate;
    }

    /**
     * Get the weather timestamp of the last successful weather retrieval
     * @return The timestamp of the last successful weather retrieval this Weather Info is part of
     */
    public long getLastSuccessfulWeatherTime() {
        return mLastSuccessfulWeatherTime;
    }

    /**
     * Set the timestamp of the successful weather retrieval this Weather Info is part of
     * @param timestamp The timestamp to set
     */
    public void setLastSuccessfulWeatherTime(long timestamp) {
        mLastSuccessfulWeatherTime = timestamp;
    }

    /**
     * Get the city associated to this weather model
     * @return The associated city
     */
    public CityModel getCity() {
        return mCity;
    }

    /**
     * Get the weather description of this weather model
     * @return The weather description
     */
    public String getWeatherDescription() {
        return mWeatherDescription;
    }

    /**
     * Set the weather description to use
     * @param weatherDescription The weather description to set
     */
    public void setWeatherDescription(String weatherDescription) {
        mWeatherDescription = weatherDescription;
    }

    /**
     * Get the weather symbol to use for this weather info model
     * @return The weather symbol to use
     */
    public String getWeatherSymbol(Context ctx, boolean performCheckForDayNight) {
        // When the check is requested, the leading digit is swapped to match the current time: at
        // night "1" becomes "2" (so "105" becomes "205"), and by day "2" becomes "1". Other
        // symbols pass through unchanged. In this case mWeatherSymbol must be non-null, or
        // startsWith throws.
        String retWeatherSymbol = mWeatherSymbol;

        if(performCheckForDayNight) {
            boolean isCurrentlyDay = isDayTime(ctx);
            if (mWeatherSymbol.startsWith("1") && !isCurrentlyDay) {
                retWeatherSymbol = "2"
                        .concat(mWeatherSymbol.substring(1, mWeatherSymbol.length()));
            } else if (mWeatherSymbol.startsWith("2") && isCurrentlyDay) {
                retWeatherSymbol = "1"
                        .concat(mWeatherSymbol.substring(1, mWeatherSymbol.length()));
            }
        }
        return retWeatherSymbol;
    }

    /**
     * Set the weather symbol to use for this weather info model
     * @param weatherSymbol The weather symbol name to set
     */
    public void setWeatherSymbol(String weatherSymbol) {
        mWeatherSymbol = weatherSymbol;
    }

    public int getWeatherCode() {
        return mWeatherCode;
    }

    public void setWeatherCode(int mWeatherCode) {
        this.mWeatherCode = mWeatherCode;
    }

    public int getCloudAmount() {
        return mCloudAmount;
    }

    public void setCloudAmount(int cloudAmount) {
        this.mCloudAmount = cloudAmount;
    }

    public double getCurrentTemperature() {
        return mCurrentTemperature;
    }

    public void setCurrentTemperature(double mCurrentTemperature) {
        this.mCurrentTemperature = mCurrentTemperature;
    }

    public double getMaxTemperature() {
        return mMaxTemperature;
    }

    public void setMaxTemperature(double mMaxTemperature) {
        this.mMaxTemperature = mMaxTemperature;
    }

    public double getMinTemperature() {
        return mMinTemperature;
    }

    public void setMinTemperature(double mMinTemperature) {
        this.mMinTemperature = mMinTemperature;
    }

    public double getRainFall() {
        return mRainFall;
    }

    public void setRainFall(double mRainFall) {
        this.mRainFall = mRainFall;
    }

    public double getRainChance() {
        return mRainChance;
    }

    public void setRainChance(double mRainChance) {
        this.mRainChance = mRainChance;
    }

    public double getWindSpeed() {
        return mWindSpeed;
    }

    public void setWindSpeed(double mWindSpeed) {
        this.mWindSpeed = mWindSpeed;
    }

    public double getWindDirection() {
        return mWindDirection;
    }

    public void setWindDirection(double mWindDirection) {
        this.mWindDirection = mWindDirection;
    }


    public WeatherInfoModel(Context ctx, String city_code, CityModel city) {
        this.cityCode = city_code;
        mCity = city;

        // A null city skips the astronomy step. A non-null city gets sunrise and sunset for its
        // latitude and longitude in the device's default time zone.
        if(mCity != null) {
            // KOSHER JAVA SUNRISE SUNSET
            GeoLocation location = new GeoLocation(mCity.getName(),
                    mCity.getCityLocation().latitude, mCity.getCityLocation().longitude, TimeZone.getDefault());
            AstronomicalCalendar astronomicalCalendar = new AstronomicalCalendar(location);
            // These times are taken once here and never refreshed, so every later day/night check
            // on this object uses them.
            mSunrise = Calendar.getInstance(); mSunrise.setTime(astronomicalCalendar.getSunrise());
            mSunset = Calendar.getInstance(); mSunset.setTime(astronomicalCalendar.getSunset());
        }
    }

    public void addFollowingDay(WeatherInfoModel weatherInfoModel) {
        mFollowingDays.add(weatherInfoModel);
    }

    public boolean isDayTime(Context ctx) {
        Calendar now = GregorianCalendar.getInstance();
        // The comparison is strict, so the exact sunrise or sunset instant counts as night. now is
        // read on each call, but sunrise and sunset are not.
        return now.after(mSunrise) && now.before(mSunset);
    }

    public List<WeatherInfoModel> getFollowingDays() {
        return mFollowingDays;
    }

    public enum EWeatherSeason {
        Winter,
        Spring,
        Summer,
        Autumn
    }

    public enum EWeatherState {
        Rain,
        HeavyRain,
        Snow,
        Thunder,
        ThunderWithoutRain,
        Sun,
        Cloudy,
        Bright,
        Fog,
        StormWithRain,
        StormWithSun,
        StormWithClouds,
        Frost
    }

    public EWeatherSeason getSeasonForLocation() {
        // Latitude 0 counts as northern. A southern location gets the opposite season, so Winter
        // becomes Summer.
        boolean isNthHemisphere = (mCity.getCityLocation().latitude >= 0);

        Calendar currentDate = GregorianCalendar.getInstance();
        // Each boundary is the current date moved to a fixed day and 0-based month (2 is March, 5
        // June, 8 September, 11 December), keeping the year and time of day. The boundary is
        // created after currentDate, so on the boundary day itself currentDate is still earlier
        // and the new season starts the next day. For example, 10 May in a southern city is not
        // before 21 March but is before 21 June, so the method returns Autumn.
        Calendar winterToSpringDate = GregorianCalendar.getInstance();
        winterToSpringDate.set(Calendar.DAY_OF_MONTH, 21);
        winterToSpringDate.set(Calendar.MONTH, 2);
        if(currentDate.before(winterToSpringDate)) return (isNthHemisphere ? EWeatherSeason.Winter : EWeatherSeason.Summer);
        else {
            Calendar springToSummerDate = GregorianCalendar.getInstance();
            springToSummerDate.set(Calendar.DAY_OF_MONTH, 21);
            springToSummerDate.set(Calendar.MONTH, 5);
            if(currentDate.before(springToSummerDate)) return (isNthHemisphere ? EWeatherSeason.Spring : EWeatherSeason.Autumn);
            else {
                Calendar summerToAutumnDate = GregorianCalendar.getInstance();
                summerToAutumnDate.set(Calendar.DAY_OF_MONTH, 23);
                summerToAutumnDate.set(Calendar.MONTH, 8);
                if(currentDate.before(summerToAutumnDate)) return (isNthHemisphere ? EWeatherSeason.Summer : EWeatherSeason.Winter);
                else {
                    Calendar autumnToWinterDate = GregorianCalendar.getInstance();
                    autumnToWinterDate.set(Calendar.DAY_OF_MONTH, 22);
                    autumnToWinterDate.set(Calendar.MONTH, 11);
                    // From 22 December to the end of the year, the result is the same as before 21
                    // March.
                    if(currentDate.before(autumnToWinterDate)) return (isNthHemisphere ? EWeatherSeason.Autumn : EWeatherSeason.Spring);
                    else return (isNthHemisphere ? EWeatherSeason.Winter : EWeatherSeason.Summer);
                }
            }
        }
    }

    public static EWeatherState getWeatherStateForWeatherInfo(WeatherInfoModel weatherInfoModel) {
        // Starts from Sun and lets later checks overwrite it: cloud amount and temperature set a
        // base, and any matching weather-code range replaces it. For example, code 0 with cloud
        // amount 3 and -2 degrees ends as Frost, while the same values with code 45 become Fog.
        EWeatherState retState = EWeatherState.Sun;


        if(weatherInfoModel.mCloudAmount >= 5) {
            retState = EWeatherState.Cloudy;
        }

        if(weatherInfoModel.mCloudAmount < 5 &&
                weatherInfoModel.mCurrentTemperature < 0) {
            retState = EWeatherState.Frost;
        }

        // Code 22 is excluded from Rain and handled in the Snow branch. Codes outside every range,
        // such as 10, 30, 55 or 85, keep the cloud and temperature result.
        if(weatherInfoModel.mWeatherCode >= 40 && weatherInfoModel.mWeatherCode < 50) {
            retState = EWeatherState.Fog;
        } else if((weatherInfoModel.mWeatherCode >= 20 &&
                    weatherInfoModel.mWeatherCode < 26 && weatherInfoModel.mWeatherCode != 22) ||
                    (weatherInfoModel.mWeatherCode >= 60 && weatherInfoModel.mWeatherCode < 64) ||
                    (weatherInfoModel.mWeatherCode >= 66 && weatherInfoModel.mWeatherCode < 70)) {
            retState = EWeatherState.Rain;
        } else if(weatherInfoModel.mWeatherCode == 64 || weatherInfoModel.mWeatherCode == 65) {
            retState = EWeatherState.HeavyRain;

        }else if((weatherInfoModel.mWeatherCode >= 36 &&
                    weatherInfoModel.mWeatherCode < 40) || (weatherInfoModel.mWeatherCode >= 70 &&
                    weatherInfoModel.mWeatherCode < 79) || weatherInfoModel.mWeatherCode == 22) {
            retState = EWeatherState.Snow;
        } else if(weatherInfoModel.mWeatherCode >= 91 && weatherInfoModel.mWeatherCode < 100) {
            retState = EWeatherState.Thunder;
            // Code 95 with rain chance 20 gives ThunderWithoutRain; with 30 or more it stays
            // Thunder.
            if(weatherInfoModel.mRainChance < 30) {
                retState = EWeatherState.ThunderWithoutRain;
            }
        } else if(weatherInfoModel.mWeatherCode == -7 || weatherInfoModel.mWeatherCode == -6) {
            // Rain chance is checked last, so it wins over the cloud test. Code -6 with cloud
            // amount 1 gives StormWithRain at rain chance 60 and StormWithSun at rain chance 40.
            retState = EWeatherState.StormWithClouds;

            if(weatherInfoModel.mCloudAmount < 2) {
                retState = EWeatherState.StormWithSun;
            }

            if(weatherInfoModel.mRainChance >= 50) {
                retState = EWeatherState.StormWithRain;
            }
        }

        return retState;
    }

    public int getTitleResourceIdForWeatherInfo(Context ctx) {

        // Several states share one string: Rain and HeavyRain, the three storm states, and both
        // thunder states.
        EWeatherState state = getWeatherStateForWeatherInfo(this);
        int retId;
        switch (state) {
            case Bright:
                retId = R.string.keyWeatherStateBright;
                break;
            case Cloudy:
                retId = R.string.keyWeatherStateCloudy;
                break;
            case Rain:
            case HeavyRain:
                retId = R.string.keyWeatherStateRain;
                break;
            case Fog:
                retId = R.string.keyWeatherStateFog;
                break;
            case Snow:
                retId = R.string.keyWeatherStateSnow;
                break;
            case StormWithClouds:
            case StormWithSun:
            case StormWithRain:
                retId = R.string.keyWeatherStateStorm;
                break;
            case Thunder:
            case ThunderWithoutRain:
                retId = R.string.keyWeatherStateThunder;
                break;
            case Frost:
                retId = R.string.keyWeatherStateFrost;
                break;
            default:
                // Reached for Sun and for any state not listed. The clear string is chosen only
                // when it is night and this model carries following days; models without following
                // days get the sunny string.
                if(!isDayTime(ctx) && isForToday()) {
                    retId = R.string.keyWeatherStateClear;
                } else {
                    retId = R.string.keyWeatherStateSunny;
                }
                break;
        }

        return retId;
    }

    // only the model for today carries following days
    private boolean isForToday() {
        return mFollowingDays.size() > 0;
    }

    /***** JSON stuff ***/

    public ContentValues toContentValues() {
        // The update date is written as dd-MM-yyyy text in the default locale and time zone, so
        // the time of day is lost. mUpdateDate must be set before this call, or getTime throws.
        SimpleDateFormat fmtOut = new SimpleDateFormat("dd-MM-yyyy");
        ContentValues cv = new ContentValues();
        cv.put(WeatherTable.COLUMN_CITY_CODE, this.cityCode);
        // The JSON holds every non-static field, including the city and the nested following-day
        // models, so one row stores the complete forecast.
        cv.put(WeatherTable.COLUMN_GSON, toJSON());
        cv.put(WeatherTable.COLUMN_UPDATED, fmtOut.format(mUpdateDate.getTime()));
        return cv;
    }

    public WeatherInfoModel fromContentValues(ContentValues cv) {
        // Ignores the instance it is called on and returns a new model built only from the stored
        // JSON. Gson does not run the three-argument constructor here, so sunrise and sunset come
        // from the JSON rather than being recomputed.
        String jsonW = cv.getAsString(WeatherTable.COLUMN_GSON);
        Gson gson = new Gson();
        return gson.fromJson(jsonW, WeatherInfoModel.class);
    }

    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public String getCityCode() {
        return this.cityCode;
    }
}
