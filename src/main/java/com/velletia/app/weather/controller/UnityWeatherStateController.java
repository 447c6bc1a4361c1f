/*
 * Turns a WeatherInfoModel into the parameters of a Unity weather animation and sends them to the
 * Unity player. setWeatherStateForWeatherInfo picks the requested day's entry, chooses day or
 * night, derives a season type from the location's season with snow overriding it, and maps the
 * weather state to an animation type. setDefaultWeatherState uses fixed values instead. Both end
 * in setWeatherState, which switches the player to weather mode before sending the message.
 */
package com.velletia.app.weather.controller;

import android.content.Context;

import com.velletia.app.shared.controller.UnityPlayerController;
import com.velletia.app.weather.model.WeatherInfoModel;
import com.unity3d.player.UnityPlayer;

public class UnityWeatherStateController {

    // used for unity animations constants
    public enum ESeasonType {
        SummerAnimation,
        WinterWithoutSnowAnimation,
        WinterWithSnowAnimation,
        AutumnAnimation
    }

    public enum EWeatherType {
        RainAnimation,
        HeavyRainAnimation,
        SnowAnimation,
        ThunderAnimation,
        ThunderWithoutRainAnimation,
        SunnyAnimation,
        CloudyAnimation,
        BrightAnimation,
        FogAnimation,
        StormWithRainAnimation,
        StormWithSunAnimation,
        StormWithCloudsAnimation,
        FrostAnimation
    }

    public enum EDaytimeType {
        NightAnimation,
        DayAnimation
    }

    /**
     * The message to the "Root" object carries five semicolon-separated fields: season ordinal,
     * weather ordinal, temperature, rain rate and daytime ordinal. Because only ordinals are sent,
     * reordering or inserting enum constants changes the numbers the animation receives.
     */
    private static void setWeatherState(Context context, ESeasonType seasonType, EWeatherType weatherType, int temperature, int rainRate, EDaytimeType daytimeType) {
        UnityPlayerController.setMode(context, UnityPlayerController.EUnityMode.Weather);
        UnityPlayer.UnitySendMessage("Root", "SetWeatherState", seasonType.ordinal() + ";" + weatherType.ordinal() + ";" + temperature + ";" + rainRate + ";" + daytimeType.ordinal());
    }

    /**
     * Shortcut for current conditions: the NOW entry, with the daytime check not forced.
     */
    public static void setWeatherStateForWeatherInfo(Context context, WeatherInfoModel weatherInfo) {
        UnityWeatherStateController.setWeatherStateForWeatherInfo(context, weatherInfo, WeatherInfoModel.NOW, false);
    }

    public static void setWeatherStateForWeatherInfo(Context context, WeatherInfoModel weatherInfoModel, int dayIndex, boolean isForced) {
        // A null model sends nothing, so the animation keeps whatever state it had.
        if (weatherInfoModel == null) {
            return;
        }

        // The season is read before the model may be swapped for a forecast day, so every day uses
        // the location's season from the original model; an index outside the following-days list
        // makes get throw.
        WeatherInfoModel.EWeatherSeason realWeatherSeason = weatherInfoModel.getSeasonForLocation();
        if (dayIndex != WeatherInfoModel.NOW) {
            weatherInfoModel = weatherInfoModel.getFollowingDays().get(dayIndex);
        }

        EDaytimeType daytimeType;
        // Forcing always shows the day animation and skips the isDayTime check entirely.
        if (isForced) {
            daytimeType = EDaytimeType.DayAnimation;
        } else if (weatherInfoModel.isDayTime(context)) {
            daytimeType = EDaytimeType.DayAnimation;
        } else {
            daytimeType = EDaytimeType.NightAnimation;
        }

        // The season type starts as summer, becomes autumn or winter without snow for those
        // location seasons, and any snow state overrides it; for example, snow at a location in
        // summer still gives WinterWithSnowAnimation.
        WeatherInfoModel.EWeatherState weatherState = WeatherInfoModel.getWeatherStateForWeatherInfo(weatherInfoModel);

        // set default season to summer
        ESeasonType seasonType = ESeasonType.SummerAnimation;

        // overwrite season dependend on real (location) season
        if (realWeatherSeason == WeatherInfoModel.EWeatherSeason.Autumn) {
            seasonType = ESeasonType.AutumnAnimation;
        } else if (realWeatherSeason == WeatherInfoModel.EWeatherSeason.Winter) {
            seasonType = ESeasonType.WinterWithoutSnowAnimation;
        }

        // and overwrite if dependend on snow
        if (weatherState == WeatherInfoModel.EWeatherState.Snow) {
            seasonType = ESeasonType.WinterWithSnowAnimation;
        }

        // now overwrite the weather type for animation
        EWeatherType weatherType = EWeatherType.SunnyAnimation;
        // A state without a case here keeps the SunnyAnimation default.
        switch (weatherState) {
            case Rain:
                weatherType = EWeatherType.RainAnimation;
                break;
            case HeavyRain:
                weatherType = EWeatherType.HeavyRainAnimation;
                break;
            case Snow:
                weatherType = EWeatherType.SnowAnimation;
                break;
            case Thunder:
                weatherType = EWeatherType.ThunderAnimation;
                break;
            case ThunderWithoutRain:
                weatherType = EWeatherType.ThunderWithoutRainAnimation;
                break;
            case Sun:
                weatherType = EWeatherType.SunnyAnimation;
                break;
            case Cloudy:
                weatherType = EWeatherType.CloudyAnimation;
                break;
            case Bright:
                weatherType = EWeatherType.BrightAnimation;
                break;
            case Fog:
                weatherType = EWeatherType.FogAnimation;
                break;
            case StormWithRain:
                weatherType = EWeatherType.StormWithRainAnimation;
                break;
            case StormWithSun:
                weatherType = EWeatherType.StormWithSunAnimation;
                break;
            case StormWithClouds:
                weatherType = EWeatherType.StormWithCloudsAnimation;
                break;
            case Frost:
                weatherType = EWeatherType.FrostAnimation;
                break;
        }

        // now set values for temperature and for rain rate
        int temperature = (int) weatherInfoModel.getCurrentTemperature();
        // The casts truncate toward zero when the values have fractions, so a temperature of -3.7
        // becomes -3 and a rain chance of 45.9 becomes 45.
        int rainRate = (int) weatherInfoModel.getRainChance();

        UnityWeatherStateController.setWeatherState(context, seasonType, weatherType, temperature, rainRate, daytimeType);
    }

    /**
     * Needs no model and always sends summer, sunny, 15 degrees, no rain and daytime, which
     * encodes as "0;5;15;0;1".
     */
    public static void setDefaultWeatherState(Context context) {
        // just set Sunny in Summer with no rain and daytime
        ESeasonType seasonType = ESeasonType.SummerAnimation;
        EWeatherType weatherType = EWeatherType.SunnyAnimation;
        int temperature = 15;
        int rainRate = 0;
        EDaytimeType daytimeType = EDaytimeType.DayAnimation;

        UnityWeatherStateController.setWeatherState(context, seasonType, weatherType, temperature, rainRate, daytimeType);
    }

}
