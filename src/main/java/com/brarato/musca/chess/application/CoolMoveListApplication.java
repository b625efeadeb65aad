/*
 * Sets up process-wide state for the Android application. A static initializer builds 48 public
 * ThresholdTable fields before any instance code runs: twelve for each of the prefixes default,
 * set1, set2 and set3, one per colour and piece name. onCreate records the running instance, then
 * runs Application setup and FirebaseApp initialization. SharedHolder and EcoCodeQueryService are
 * created on first request by getters that share one class lock, and every later caller gets the
 * same objects; loadOpening sends opening-name lookups through that shared service.
 * registerActivity keeps only a weak reference to the most recently registered activity.
 */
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

/**
 * Shared state lives in static fields, so it lasts as long as the process rather than as long as
 * any one activity.
 */
public class CoolMoveListApplication extends Application
{
	/**
	 * The 48 tables are public, static and not final. They are assigned once in the static
	 * initializer, but any code may later replace one, and every reader then sees the replacement.
	 */
	public static ThresholdTable defaultWhitePawn;
	public static ThresholdTable defaultBlackPawn;
	public static ThresholdTable defaultWhiteBishop;
	public static ThresholdTable defaultBlackBishop;
	public static ThresholdTable defaultWhiteKnight;
	public static ThresholdTable defaultBlackKnight;
	public static ThresholdTable defaultWhiteKing;
	public static ThresholdTable defaultBlackKing;
	public static ThresholdTable defaultWhiteRook;
	public static ThresholdTable defaultBlackRook;
	public static ThresholdTable defaultWhiteQueen;
	public static ThresholdTable defaultBlackQueen;
	public static ThresholdTable set1WhitePawn;
	public static ThresholdTable set1BlackPawn;
	public static ThresholdTable set1WhiteBishop;
	public static ThresholdTable set1BlackBishop;
	public static ThresholdTable set1WhiteKnight;
	public static ThresholdTable set1BlackKnight;
	public static ThresholdTable set1WhiteKing;
	public static ThresholdTable set1BlackKing;
	public static ThresholdTable set1WhiteRook;
	public static ThresholdTable set1BlackRook;
	public static ThresholdTable set1WhiteQueen;
	public static ThresholdTable set1BlackQueen;
	public static ThresholdTable set2WhitePawn;
	public static ThresholdTable set2BlackPawn;
	public static ThresholdTable set2WhiteBishop;
	public static ThresholdTable set2BlackBishop;
	public static ThresholdTable set2WhiteKnight;
	public static ThresholdTable set2BlackKnight;
	public static ThresholdTable set2WhiteKing;
	public static ThresholdTable set2BlackKing;
	public static ThresholdTable set2WhiteRook;
	public static ThresholdTable set2BlackRook;
	public static ThresholdTable set2WhiteQueen;
	public static ThresholdTable set2BlackQueen;
	public static ThresholdTable set3WhitePawn;
	public static ThresholdTable set3BlackPawn;
	public static ThresholdTable set3WhiteBishop;
	public static ThresholdTable set3BlackBishop;
	public static ThresholdTable set3WhiteKnight;
	public static ThresholdTable set3BlackKnight;
	public static ThresholdTable set3WhiteKing;
	public static ThresholdTable set3BlackKing;
	public static ThresholdTable set3WhiteRook;
	public static ThresholdTable set3BlackRook;
	public static ThresholdTable set3WhiteQueen;
	public static ThresholdTable set3BlackQueen;


	/**
	 * Runs once, when the class is first initialized, so every table exists before onCreate and
	 * before any static getter is called. Each table wraps exactly one ThresholdEntry, built from
	 * the matching IdIds data id and the same second argument, 128. A new set needs twelve new
	 * fields and twelve matching lines here, one per colour and piece.
	 */
	static
	{
		defaultWhitePawn = new ThresholdTable(new ThresholdEntry(IdIds.defaultWhitePawnData, 128));
		defaultBlackPawn = new ThresholdTable(new ThresholdEntry(IdIds.defaultBlackPawnData, 128));
		defaultWhiteBishop = new ThresholdTable(new ThresholdEntry(IdIds.defaultWhiteBishopData, 128));
		defaultBlackBishop = new ThresholdTable(new ThresholdEntry(IdIds.defaultBlackBishopData, 128));

		defaultWhiteKnight = new ThresholdTable(new ThresholdEntry(IdIds.defaultWhiteKnightData, 128));
		defaultBlackKnight = new ThresholdTable(new ThresholdEntry(IdIds.defaultBlackKnightData, 128));
		defaultWhiteKing = new ThresholdTable(new ThresholdEntry(IdIds.defaultWhiteKingData, 128));
		defaultBlackKing = new ThresholdTable(new ThresholdEntry(IdIds.defaultBlackKingData, 128));

		defaultWhiteRook = new ThresholdTable(new ThresholdEntry(IdIds.defaultWhiteRookData, 128));
		defaultBlackRook = new ThresholdTable(new ThresholdEntry(IdIds.defaultBlackRookData, 128));
		defaultWhiteQueen = new ThresholdTable(new ThresholdEntry(IdIds.defaultWhiteQueenData, 128));
		defaultBlackQueen = new ThresholdTable(new ThresholdEntry(IdIds.defaultBlackQueenData, 128));

		set1WhitePawn = new ThresholdTable(new ThresholdEntry(IdIds.set1WhitePawnData, 128));
		set1BlackPawn = new ThresholdTable(new ThresholdEntry(IdIds.set1BlackPawnData, 128));
		set1WhiteBishop = new ThresholdTable(new ThresholdEntry(IdIds.set1WhiteBishopData, 128));
		set1BlackBishop = new ThresholdTable(new ThresholdEntry(IdIds.set1BlackBishopData, 128));

		set1WhiteKnight = new ThresholdTable(new ThresholdEntry(IdIds.set1WhiteKnightData, 128));
		set1BlackKnight = new ThresholdTable(new ThresholdEntry(IdIds.set1BlackKnightData, 128));
		set1WhiteKing = new ThresholdTable(new ThresholdEntry(IdIds.set1WhiteKingData, 128));
		set1BlackKing = new ThresholdTable(new ThresholdEntry(IdIds.set1BlackKingData, 128));

		set1WhiteRook = new ThresholdTable(new ThresholdEntry(IdIds.set1WhiteRookData, 128));
		set1BlackRook = new ThresholdTable(new ThresholdEntry(IdIds.set1BlackRookData, 128));
		set1WhiteQueen = new ThresholdTable(new ThresholdEntry(IdIds.set1WhiteQueenData, 128));
		set1BlackQueen = new ThresholdTable(new ThresholdEntry(IdIds.set1BlackQueenData, 128));

		set2WhitePawn = new ThresholdTable(new ThresholdEntry(IdIds.set2WhitePawnData, 128));
		set2BlackPawn = new ThresholdTable(new ThresholdEntry(IdIds.set2BlackPawnData, 128));
		set2WhiteBishop = new ThresholdTable(new ThresholdEntry(IdIds.set2WhiteBishopData, 128));
		set2BlackBishop = new ThresholdTable(new ThresholdEntry(IdIds.set2BlackBishopData, 128));

		set2WhiteKnight = new ThresholdTable(new ThresholdEntry(IdIds.set2WhiteKnightData, 128));
		set2BlackKnight = new ThresholdTable(new ThresholdEntry(IdIds.set2BlackKnightData, 128));
		set2WhiteKing = new ThresholdTable(new ThresholdEntry(IdIds.set2WhiteKingData, 128));
		set2BlackKing = new ThresholdTable(new ThresholdEntry(IdIds.set2BlackKingData, 128));

		set2WhiteRook = new ThresholdTable(new ThresholdEntry(IdIds.set2WhiteRookData, 128));
		set2BlackRook = new ThresholdTable(new ThresholdEntry(IdIds.set2BlackRookData, 128));
		set2WhiteQueen = new ThresholdTable(new ThresholdEntry(IdIds.set2WhiteQueenData, 128));
		set2BlackQueen = new ThresholdTable(new ThresholdEntry(IdIds.set2BlackQueenData, 128));

		set3WhitePawn = new ThresholdTable(new ThresholdEntry(IdIds.set3WhitePawnData, 128));
		set3BlackPawn = new ThresholdTable(new ThresholdEntry(IdIds.set3BlackPawnData, 128));
		set3WhiteBishop = new ThresholdTable(new ThresholdEntry(IdIds.set3WhiteBishopData, 128));
		set3BlackBishop = new ThresholdTable(new ThresholdEntry(IdIds.set3BlackBishopData, 128));

		set3WhiteKnight = new ThresholdTable(new ThresholdEntry(IdIds.set3WhiteKnightData, 128));
		set3BlackKnight = new ThresholdTable(new ThresholdEntry(IdIds.set3BlackKnightData, 128));
		set3WhiteKing = new ThresholdTable(new ThresholdEntry(IdIds.set3WhiteKingData, 128));
		set3BlackKing = new ThresholdTable(new ThresholdEntry(IdIds.set3BlackKingData, 128));

		set3WhiteRook = new ThresholdTable(new ThresholdEntry(IdIds.set3WhiteRookData, 128));
		set3BlackRook = new ThresholdTable(new ThresholdEntry(IdIds.set3BlackRookData, 128));
		set3WhiteQueen = new ThresholdTable(new ThresholdEntry(IdIds.set3WhiteQueenData, 128));
		set3BlackQueen = new ThresholdTable(new ThresholdEntry(IdIds.set3BlackQueenData, 128));
	}

	/**
	 * Null until the first getSharedHolder call; after that, the same object is returned for the
	 * rest of the process.
	 */
	private static SharedHolder sharedHolder;
	/**
	 * Null until the first getEcoCodeQueryService call, which loadOpening may trigger; after that
	 * it is kept for the life of the process.
	 */
	private static EcoCodeQueryService ecoCodeQueryService;
	/**
	 * Set at the start of onCreate; getInstance returns null if it is called before that.
	 */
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
		// instance is assigned before this try, so getInstance still returns this object when
		// super.onCreate or the Firebase setup throws.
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
	 * A synchronized static method locks the class object, so two threads that arrive while the
	 * field is still null cannot both build a SharedHolder. getEcoCodeQueryService uses the same
	 * lock, so the two getters never run at the same time.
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
	 * Same lazy pattern under the same class lock: the first caller builds the service and later
	 * callers get that instance. Any cost of constructing EcoCodeQueryService falls on whichever
	 * thread calls first.
	 */
	public synchronized static EcoCodeQueryService getEcoCodeQueryService()
	{
		if (ecoCodeQueryService == null)
		{
			ecoCodeQueryService = new EcoCodeQueryService();
		}

		return ecoCodeQueryService;
	}

	/**
	 * Not synchronized; it returns whatever onCreate last stored, or null if onCreate has not run
	 * yet.
	 */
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
		// Goes through the lazy getter, so the first lookup also creates the shared service;
		// ecoCode and context are passed on unchanged.
		return getEcoCodeQueryService().getEcoName(ecoCode, context);
	}

	/**
	 * Each call replaces the reference outright, and the earlier activity is dropped without any
	 * notice. Because the field is volatile, other threads see the new reference as soon as this
	 * write completes.
	 */
	public void registerActivity(Activity activity)
	{
		currentActivity = new WeakReference<>(activity);
	}
}
