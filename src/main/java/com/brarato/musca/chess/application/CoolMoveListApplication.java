package com.brarato.musca.chess.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.lang.ref.WeakReference;

import com.brarato.musca.chess.ecoexplorer.EcoCodeQueryService;

import storage.SharedHolder;

import com.google.firebase.FirebaseApp;

import thresholds.ThresholdEntry;
import thresholds.ThresholdTable;

import app.resources2.IdIds;

public class CoolMoveListApplication extends Application
{
	/**
	 * Public, static and never reassigned after the static block, so every caller shares one
	 * instance per field.
	 */
	public static ThresholdTable keyCache01;
	public static ThresholdTable keyCache02;
	public static ThresholdTable keyCache03;
	public static ThresholdTable keyCache04;
	public static ThresholdTable keyCache05;
	public static ThresholdTable keyCache06;
	public static ThresholdTable keyCache07;
	public static ThresholdTable keyCache08;
	public static ThresholdTable keyCache09;
	public static ThresholdTable keyCache10;
	public static ThresholdTable keyCache11;
	public static ThresholdTable keyCache12;
	public static ThresholdTable keyCache13;
	public static ThresholdTable keyCache14;
	public static ThresholdTable keyCache15;
	public static ThresholdTable keyCache16;
	public static ThresholdTable keyCache17;
	public static ThresholdTable keyCache18;
	public static ThresholdTable keyCache19;
	public static ThresholdTable keyCache20;
	public static ThresholdTable keyCache21;
	public static ThresholdTable keyCache22;
	public static ThresholdTable keyCache23;
	public static ThresholdTable keyCache24;
	public static ThresholdTable keyCache25;
	public static ThresholdTable keyCache26;
	public static ThresholdTable keyCache27;
	public static ThresholdTable keyCache28;
	public static ThresholdTable keyCache29;
	public static ThresholdTable keyCache30;
	public static ThresholdTable keyCache31;
	public static ThresholdTable keyCache32;
	public static ThresholdTable keyCache33;
	public static ThresholdTable keyCache34;
	public static ThresholdTable keyCache35;
	public static ThresholdTable keyCache36;
	public static ThresholdTable keyCache37;
	public static ThresholdTable keyCache38;
	public static ThresholdTable keyCache39;
	public static ThresholdTable keyCache40;
	public static ThresholdTable keyCache41;
	public static ThresholdTable keyCache42;
	public static ThresholdTable keyCache43;
	public static ThresholdTable keyCache44;
	public static ThresholdTable keyCache45;
	public static ThresholdTable keyCache46;
	public static ThresholdTable keyCache47;
	public static ThresholdTable keyCache48;


	/**
	 * All 48 tables are built once when the class is loaded, before onCreate runs, each from its
	 * own IdIds entry with the same argument 128.
	 */
	static
	{
		keyCache01 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache01Data, 128));
		keyCache02 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache02Data, 128));
		keyCache03 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache03Data, 128));
		keyCache04 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache04Data, 128));

		keyCache05 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache05Data, 128));
		keyCache06 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache06Data, 128));
		keyCache07 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache07Data, 128));
		keyCache08 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache08Data, 128));

		keyCache09 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache09Data, 128));
		keyCache10 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache10Data, 128));
		keyCache11 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache11Data, 128));
		keyCache12 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache12Data, 128));

		keyCache13 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache13Data, 128));
		keyCache14 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache14Data, 128));
		keyCache15 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache15Data, 128));
		keyCache16 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache16Data, 128));

		keyCache17 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache17Data, 128));
		keyCache18 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache18Data, 128));
		keyCache19 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache19Data, 128));
		keyCache20 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache20Data, 128));

		keyCache21 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache21Data, 128));
		keyCache22 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache22Data, 128));
		keyCache23 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache23Data, 128));
		keyCache24 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache24Data, 128));

		keyCache25 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache25Data, 128));
		keyCache26 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache26Data, 128));
		keyCache27 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache27Data, 128));
		keyCache28 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache28Data, 128));

		keyCache29 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache29Data, 128));
		keyCache30 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache30Data, 128));
		keyCache31 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache31Data, 128));
		keyCache32 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache32Data, 128));

		keyCache33 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache33Data, 128));
		keyCache34 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache34Data, 128));
		keyCache35 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache35Data, 128));
		keyCache36 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache36Data, 128));

		keyCache37 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache37Data, 128));
		keyCache38 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache38Data, 128));
		keyCache39 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache39Data, 128));
		keyCache40 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache40Data, 128));

		keyCache41 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache41Data, 128));
		keyCache42 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache42Data, 128));
		keyCache43 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache43Data, 128));
		keyCache44 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache44Data, 128));

		keyCache45 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache45Data, 128));
		keyCache46 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache46Data, 128));
		keyCache47 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache47Data, 128));
		keyCache48 = new ThresholdTable(new ThresholdEntry(IdIds.keyCache48Data, 128));
	}

	/**
	 * Stays null until the first getSharedHolder call; read it only through that getter.
	 */
	private static SharedHolder sharedHolder;
	private static EcoCodeQueryService ecoCodeQueryService;
	private static CoolMoveListApplication instance;
	/**
	 * The activity that registered last; weak, so a finished activity is not kept alive.
	 */
	private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);

	@Override
	public void onCreate()
	{
		// Any Exception from super.onCreate or FirebaseApp.initializeApp is swallowed, so the
		// application keeps starting even if startup setup failed partway.
		instance = this;
		try
		{
			super.onCreate();
			// Runs after super.onCreate so the Application is fully set up before it is handed to
			// FirebaseApp.
			FirebaseApp.initializeApp(this);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Lazily creates one shared instance; synchronized on the class so two threads racing on the
	 * first call cannot create two.
	 */
	public synchronized static SharedHolder getSharedHolder()
	{
		if (sharedHolder == null)
		{
			sharedHolder = new SharedHolder();
		}

		return sharedHolder;
	}

	/**
	 * Same lazy, class-synchronized pattern as getSharedHolder, so only one EcoCodeQueryService
	 * exists per process.
	 */
	public synchronized static EcoCodeQueryService getEcoCodeQueryService()
	{
		if (ecoCodeQueryService == null)
		{
			ecoCodeQueryService = new EcoCodeQueryService();
		}

		return ecoCodeQueryService;
	}

	public static CoolMoveListApplication getInstance()
	{
		return instance;
	}

	/**
	 * The name of the opening with the given ECO code, or null; the first call loads the ECO
	 * table.
	 */
	public String loadOpening(String ecoCode, Context context)
	{
		return getEcoCodeQueryService().getEcoName(ecoCode, context);
	}

	public void registerActivity(Activity activity)
	{
		currentActivity = new WeakReference<>(activity);
	}
}
