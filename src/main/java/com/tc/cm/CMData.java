/*
 * Loads one city's metro from a tab-separated text file into a graph of stations, lines, nodes and
 * directed edges, and keeps it in a lazily created singleton. getMetro tries the city id stored in
 * preferences first. If that fails, it tries each numbered directory that holds a data file,
 * oldest file first, and saves the first one that loads. Changing the city or calling
 * refreshMetroData drops the graph and the planned route together. Nodes carry the search fields
 * value and preNode, which a route search resets and fills.
 */
package com.tc.cm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The current city's metro, loaded from the data file at the root of the city directory
 * (CMApplication.appFileRoot + id + "/"; the format is in README.md, "City data"). The current
 * city is kept in preferences; when it has none (or its data is gone) the first downloaded city
 * becomes current.
 */
public class CMData {

	public static final String CM_USER_DB_ROOT = "cm_user.db";
	public static final String METRO_DATA_FILE = "metro.txt";
	/** Data files of another format count as too old and are not loaded. */
	public static final int DATA_FORMAT_VERSION = 1;

	private static final String PREFERENCES = "CM_DATA";
	private static final String KEY_CURRENT_METRO_APP_ID = "KEY_CURRENT_METRO_APP_ID";
	private static final String KEY_FIRST_SHOW_HONGBAO = "KEY_FIRST_SHOW_HONGBAO";

	private static CMData instance;
	private static CMApplication cmApplication;
	private Metro metro;

	/** Called by CMApplication.onCreate. */
	static void init(CMApplication application) {
		// Must run before getMetro or any preferences call, since they all read cmApplication.
		cmApplication = application;
	}

	public static synchronized CMData getInstance() {
		if (instance == null) {
			instance = new CMData();
		}
		return instance;
	}

	/** The current city's metro, loaded once; null when no city has usable data. */
	public synchronized Metro getMetro() {
		// A failed load leaves metro null, so every later call tries the load again.
		if (metro == null) {
			metro = loadCurrentMetro();
		}
		return metro;
	}

	/** Drops the loaded metro, and the route whose stations belong to it; the next getMetro() reads the data again. */
	public synchronized void refreshMetroData() {
		metro = null;
		cmApplication.setRouteEmpty();
	}

	public synchronized int getCurrentMetroAppId() {
		// 0 means no city has been chosen; loadCurrentMetro then goes straight to the fallback.
		return getPreferences().getInt(KEY_CURRENT_METRO_APP_ID, 0);
	}

	/** Makes a downloaded city the current one. */
	public synchronized void setCurrentMetroAppId(int metroAppId) {
		getPreferences().edit().putInt(KEY_CURRENT_METRO_APP_ID, metroAppId).commit();
		refreshMetroData();
	}

	/** True the first time it is called, false ever after. */
	public boolean isFristShowHongbao() {
		SharedPreferences sharedPreferences = getPreferences();
		boolean first = sharedPreferences.getBoolean(KEY_FIRST_SHOW_HONGBAO, true);
		if (first) {
			sharedPreferences.edit().putBoolean(KEY_FIRST_SHOW_HONGBAO, false).commit();
		}
		return first;
	}

	private SharedPreferences getPreferences() {
		return cmApplication.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private Metro loadCurrentMetro() {
		int current = getCurrentMetroAppId();
		Metro loaded = current == 0 ? null : Metro.load(current);
		if (loaded == null) {
			// The city whose data file was unpacked first becomes current.
			File[] files = new File(CMApplication.appFileRoot).listFiles();
			ArrayList<File> dataFiles = new ArrayList<File>();
			if (files != null) {
				for (File file : files) {
					// Only names made of digits count as city ids; Integer.parseInt below depends
					// on that.
					if (file.getName().matches("\\d+") && new File(file, METRO_DATA_FILE).isFile()) {
						dataFiles.add(new File(file, METRO_DATA_FILE));
					}
				}
			}
			Collections.sort(dataFiles, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					return lhs.lastModified() < rhs.lastModified() ? -1 : (lhs.lastModified() == rhs.lastModified() ? 0 : 1);
				}
			});
			// Stops at the first file that loads; damaged or old-format cities are skipped.
			for (int i = 0; i < dataFiles.size() && loaded == null; i++) {
				loaded = Metro.load(Integer.parseInt(dataFiles.get(i).getParentFile().getName()));
			}
			if (loaded != null) {
				// Saved so the next start loads this city directly.
				getPreferences().edit().putInt(KEY_CURRENT_METRO_APP_ID, loaded.metroAppId).commit();
			}
		}
		return loaded;
	}

	public static class Metro {

		public int metroAppId;
		public String cityName;
		/** The data's version, the list's lastupdate. */
		public int version;
		/** Size of the map at tile level 0, in map units (pixels at level 0). */
		public int mapWidth;
		public int mapHeight;
		/** true: jpg tiles, false: png. */
		public boolean isTileJpgOrPng;
		public LinkedHashMap<Integer, Station> stations = new LinkedHashMap<Integer, Station>();
		public LinkedHashMap<Integer, Line> lines = new LinkedHashMap<Integer, Line>();
		public LinkedHashMap<Integer, Node> nodes = new LinkedHashMap<Integer, Node>();
		public HashMap<EdgeKey, Edge> edges = new HashMap<EdgeKey, Edge>();
		public HashMap<Integer, String> destinations = new HashMap<Integer, String>();

		private String metroRoot;
		private String tilesDir;
		private String tilesPrefix;
		/**
		 * The bounds start inverted, so the first station read sets all four.
		 */
		private double minLatitude = Double.MAX_VALUE, maxLatitude = -Double.MAX_VALUE, minLongitude = Double.MAX_VALUE, maxLongitude = -Double.MAX_VALUE;
		private HashMap<Integer, Bitmap> lineDots = new HashMap<Integer, Bitmap>();

		/** How far outside its stations a position still counts as in the city, in degrees. */
		private static final double CITY_MARGIN = 0.05;

		/** Reads a city's data file; null when it is missing, damaged or of another format. */
		static Metro load(int metroAppId) {
			Metro metro = new Metro();
			metro.metroRoot = CMApplication.appFileRoot + metroAppId + "/";
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(metro.metroRoot + METRO_DATA_FILE), "UTF-8"));
				// The first line must be "format", a tab and 1. Any exception, such as from an
				// empty file or a malformed row, lands in the catch below and gives null.
				String[] format = reader.readLine().split("\t");
				if (!"format".equals(format[0]) || Integer.parseInt(format[1]) != DATA_FORMAT_VERSION) {
					return null;
				}
				// The node ids of each line, kept because node rows look up their position and
				// neighbours here. So a line's row must come before its node rows, station rows
				// before node rows, and node rows before the edge and train rows that use them.
				HashMap<Integer, String[]> lineNodeIds = new HashMap<Integer, String[]>();
				String row;
				while ((row = reader.readLine()) != null) {
					if (row.length() > 0) {
						metro.read(row.split("\t"), lineNodeIds);
					}
				}
				for (Line line : metro.lines.values()) {
					// Lines get their Node objects only after every row has been read, in the
					// order the line row lists them.
					for (String nodeId : lineNodeIds.get(line.lineId)) {
						line.lineNodes.add(metro.nodes.get(Integer.parseInt(nodeId)));
					}
				}
				// The file must name the same city as its directory and hold at least one station,
				// and every station must be on some line.
				if (metro.metroAppId != metroAppId || metro.stations.isEmpty()) {
					return null;
				}
				for (Station station : metro.stations.values()) {
					if (station.nodes.isEmpty()) {
						return null;
					}
				}
				return metro;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (Exception e) {
				}
			}
		}

		private void read(String[] f, HashMap<Integer, String[]> lineNodeIds) {
			String type = f[0];
			if ("city".equals(type)) {
				metroAppId = Integer.parseInt(f[1]);
				cityName = f[2];
				version = Integer.parseInt(f[3]);
			} else if ("map".equals(type)) {
				mapWidth = Integer.parseInt(f[1]);
				mapHeight = Integer.parseInt(f[2]);
				tilesDir = f[3];
				tilesPrefix = f[4];
				isTileJpgOrPng = "jpg".equals(f[5]);
			} else if ("station".equals(type)) {
				// Station row: id, name, dot x and y, label x, y, width and height, toilet flag
				// "1", latitude, longitude.
				Station station = new Station(Integer.parseInt(f[1]), f[2], Float.parseFloat(f[3]), Float.parseFloat(f[4]), Float.parseFloat(f[5]), Float.parseFloat(f[6]), Float.parseFloat(f[7]), Float.parseFloat(f[8]), "1".equals(f[9]), Double.parseDouble(f[10]), Double.parseDouble(f[11]));
				stations.put(station.stationId, station);
				minLatitude = Math.min(minLatitude, station.latitude);
				maxLatitude = Math.max(maxLatitude, station.latitude);
				minLongitude = Math.min(minLongitude, station.longitude);
				maxLongitude = Math.max(maxLongitude, station.longitude);
			} else if ("line".equals(type)) {
				// Line row: id, name, colour, loop flag, airport flag, then the node ids in travel
				// order, separated by commas.
				Line line = new Line(Integer.parseInt(f[1]), f[2], Color.parseColor(f[3]), "1".equals(f[4]), "1".equals(f[5]));
				lines.put(line.lineId, line);
				lineNodeIds.put(line.lineId, f[6].split(","));
			} else if ("node".equals(type)) {
				int nodeId = Integer.parseInt(f[1]);
				int lineId = Integer.parseInt(f[2]);
				String[] ids = lineNodeIds.get(lineId);
				int index = 0;
				// A node that its line does not list runs past the array and throws, which fails
				// the whole load.
				while (Integer.parseInt(ids[index]) != nodeId) {
					index++;
				}
				boolean isLoop = lines.get(lineId).isLoop;
				// For a loop listing 5,6,7, node 5 gets previous 7 and next 6, and node 7 gets
				// next 5. On a line that is not a loop, the ends get 0.
				int preNodeId = index > 0 ? Integer.parseInt(ids[index - 1]) : isLoop ? Integer.parseInt(ids[ids.length - 1]) : 0;
				int nextNodeId = index < ids.length - 1 ? Integer.parseInt(ids[index + 1]) : isLoop ? Integer.parseInt(ids[0]) : 0;
				Node node = new Node(nodeId, lineId, index, Integer.parseInt(f[3]), preNodeId, nextNodeId);
				nodes.put(nodeId, node);
				stations.get(node.stationId).nodes.add(node);
			} else if ("edge".equals(type)) {
				Node from = nodes.get(Integer.parseInt(f[1]));
				// Edge row: from node, to node, routing time, real time, transfer flag; isAirport
				// comes from the from-node's line.
				Edge edge = new Edge(from.nodeId, Integer.parseInt(f[2]), Integer.parseInt(f[3]), "1".equals(f[5]), lines.get(from.lineId).isAirport, Integer.valueOf(f[4]));
				// A repeated from/to pair replaces the earlier edge.
				edges.put(edge.getEdgeKey(), edge);
			} else if ("dest".equals(type)) {
				destinations.put(Integer.parseInt(f[1]), f[2]);
			} else if ("train".equals(type)) {
				LineStationDest lineStationDest = new LineStationDest();
				lineStationDest.nodeId = Integer.parseInt(f[1]);
				lineStationDest.nextNodeId = Integer.parseInt(f[2]);
				lineStationDest.destId = Integer.parseInt(f[3]);
				lineStationDest.firstMetroTime = f[4];
				lineStationDest.lastMetroTime = f[5];
				// Last trains after midnight are pushed past 24:00, so they sort after evening
				// times.
				lineStationDest.firstMetroTimeInt = lineStationDest.timeString2Int(f[4], false);
				lineStationDest.lastMetroTimeInt = lineStationDest.timeString2Int(f[5], true);
				// Train row: node, next node, destination id, first and last train times, attached
				// to the node's station.
				stations.get(nodes.get(lineStationDest.nodeId).stationId).stationLineStationDests.add(lineStationDest);
			}
		}

		/** CMApplication.appFileRoot + metroAppId + "/": the city directory, writable. */
		public String getMetroRoot() {
			return metroRoot;
		}

		public String getTilesRoot() {
			return metroRoot + tilesDir;
		}

		/** Tile file: getTilesRoot() + getTilesPrefix() + level + "_" + col + "_" + row + ".png" (".jpg"). */
		public String getTilesPrefix() {
			return tilesPrefix;
		}

		/** The lines in data file order. */
		public ArrayList<Line> getLineArray() {
			// A new list on each call; changing it leaves lines as it is.
			return new ArrayList<Line>(lines.values());
		}

		/** Shows the line's colour in the view, at once. */
		public void setLineIconImageView(ImageView imageView, int lineId) {
			// A 16dp square with 3dp corners; at density 2.0 that is 32 and 6 pixels.
			int size = dp2px(16);
			GradientDrawable drawable = new GradientDrawable();
			drawable.setColor(lines.get(lineId).color);
			drawable.setCornerRadius(dp2px(3));
			drawable.setSize(size, size);
			imageView.setImageDrawable(drawable);
		}

		/** A dot in the line's colour, for the route's inner stations. */
		public Bitmap getLineDot(int lineId) {
			// Cached per line for as long as this Metro lives, so each dot is drawn only once.
			Bitmap dot = lineDots.get(lineId);
			if (dot == null) {
				int size = dp2px(10);
				dot = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(lines.get(lineId).color);
				new Canvas(dot).drawCircle(size / 2f, size / 2f, size / 2f, paint);
				lineDots.put(lineId, dot);
			}
			return dot;
		}

		/** True when a Baidu (bd09ll) position lies within the stations' bounds plus a margin. */
		public boolean isBaiduLoactionInThisCity(double latitude, double longitude) {
			// For stations spanning latitudes 31.0 to 31.4, positions from 30.95 to 31.45 pass on
			// that axis.
			return latitude >= minLatitude - CITY_MARGIN && latitude <= maxLatitude + CITY_MARGIN && longitude >= minLongitude - CITY_MARGIN && longitude <= maxLongitude + CITY_MARGIN;
		}

		/**
		 * The station nearest a position. isBd09ll: the position is in Baidu's bd09ll, the datum the
		 * stations are given in (both callers pass true).
		 */
		public Station getNearestStation(double latitude, double longitude, boolean isBd09ll) {
			Station nearest = null;
			double min = Double.MAX_VALUE;
			// A degree of longitude shrinks with the cosine of the latitude; at 60° it counts as
			// half a degree of latitude. Squared distances are enough to find the minimum.
			double lngScale = Math.cos(Math.toRadians(latitude));
			for (Station station : stations.values()) {
				double dLat = station.latitude - latitude;
				double dLng = (station.longitude - longitude) * lngScale;
				double distance = dLat * dLat + dLng * dLng;
				if (distance < min) {
					min = distance;
					nearest = station;
				}
			}
			return nearest;
		}

		private static int dp2px(int dp) {
			// Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 1.5 gives
			// 15.
			return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
		}

		public class Station {
			/** Taps within this distance of the dot, in map units, hit the station. */
			private static final int TAP_RADIUS = 40;

			public final int stationId;
			public final String stationName;
			/** The dot's centre, in map units. */
			public final float dotX;
			public final float dotY;
			/** The name label's rectangle, in map units. */
			public final float btnOriginX;
			public final float btnOriginY;
			public final float btnWidth;
			public final float btnHeight;
			/** Baidu bd09ll. */
			public final double latitude;
			public final double longitude;
			public ArrayList<LineStationDest> stationLineStationDests = new ArrayList<LineStationDest>();
			private final boolean toilet;
			private ArrayList<Node> nodes = new ArrayList<Node>();

			public Station(int stationId, String stationName, float dotX, float dotY, float btnOriginX, float btnOriginY, float btnWidth, float btnHeight, boolean toilet, double latitude, double longitude) {
				this.stationId = stationId;
				this.stationName = stationName;
				this.dotX = dotX;
				this.dotY = dotY;
				this.btnOriginX = btnOriginX;
				this.btnOriginY = btnOriginY;
				this.btnWidth = btnWidth;
				this.btnHeight = btnHeight;
				this.toilet = toilet;
				this.latitude = latitude;
				this.longitude = longitude;
			}

			/** One node per line serving the station, the same objects as in metro.nodes. */
			public ArrayList<Node> getAllNodes() {
				return nodes;
			}

			public boolean hasToilet() {
				return toilet;
			}

			public boolean isTransfer() {
				for (Node node : nodes) {
					// Compares each node's line with the first node's; loaded stations always have
					// at least one node, so get(0) exists.
					if (node.lineId != nodes.get(0).lineId) {
						return true;
					}
				}
				return false;
			}

			/** True when only airport lines serve the station. */
			public boolean isJustAirport() {
				// An empty list would give true, but every loaded station has a node.
				for (Node node : nodes) {
					if (!lines.get(node.lineId).isAirport) {
						return false;
					}
				}
				return true;
			}

			public boolean isPointWithinRectangle(float x, float y) {
				return x >= btnOriginX && x <= btnOriginX + btnWidth && y >= btnOriginY && y <= btnOriginY + btnHeight;
			}

			public boolean isPointWithin(float x, float y) {
				// Squared distances avoid a square root: a tap 24 right and 32 down gives 1600, a
				// hit, while 30 and 30 gives 1800, a miss.
				return isPointWithinRectangle(x, y) || (x - dotX) * (x - dotX) + (y - dotY) * (y - dotY) <= TAP_RADIUS * TAP_RADIUS;
			}
		}

		public class Line {
			public final int lineId;
			public final String lineName;
			public final int color;
			public final boolean isLoop;
			public final boolean isAirport;
			/** The nodes in travel order (a loop's first node is not repeated at the end). */
			public ArrayList<Node> lineNodes = new ArrayList<Node>();

			public Line(int lineId, String lineName, int color, boolean isLoop, boolean isAirport) {
				this.lineId = lineId;
				this.lineName = lineName;
				this.color = color;
				this.isLoop = isLoop;
				this.isAirport = isAirport;
			}
		}

		/** A station on one line: the graph's vertex. value and preNode belong to the route search. */
		public class Node implements Comparable<Node> {
			/** The search's "not reached": room is left for adding edge times and transfer costs. */
			public static final int INFINITE = Integer.MAX_VALUE / 2;

			public final int nodeId;
			public final int lineId;
			/** Position on the line, and the nodes before and after it there (0: none). */
			public final int lineIndex;
			public final int stationId;
			public final int preNodeIdOnLine;
			public final int nextNodeIdOnLine;
			public int value = INFINITE;
			public Node preNode;

			public Node(int nodeId, int lineId, int lineIndex, int stationId, int preNodeIdOnLine, int nextNodeIdOnLine) {
				this.nodeId = nodeId;
				this.lineId = lineId;
				this.lineIndex = lineIndex;
				this.stationId = stationId;
				this.preNodeIdOnLine = preNodeIdOnLine;
				this.nextNodeIdOnLine = nextNodeIdOnLine;
			}

			/**
			 * Must run on every node before a new search, since value and preNode keep their last
			 * search's results.
			 */
			public void resetDjisktra() {
				value = INFINITE;
				preNode = null;
			}

			@Override
			public int compareTo(Node another) {
				// Orders nodes by value, so a priority queue of nodes gives the least reached
				// first; equals stays identity.
				return value < another.value ? -1 : (value == another.value ? 0 : 1);
			}
		}

		/** A directed edge: a ride to the next station, or a transfer between a station's lines. */
		public class Edge {
			public final int fromNodeId;
			public final int toNodeId;
			/** Routing weight: the ride time plus any penalty (airport lines). */
			public final int time;
			public final boolean isTransfer;
			public final boolean isAirport;
			private final Integer realTime;
			private final EdgeKey edgeKey;

			/** realTime null: the same as time. */
			public Edge(int fromNodeId, int toNodeId, int time, boolean isTransfer, boolean isAirport, Integer realTime) {
				this.fromNodeId = fromNodeId;
				this.toNodeId = toNodeId;
				this.time = time;
				this.isTransfer = isTransfer;
				this.isAirport = isAirport;
				this.realTime = realTime;
				this.edgeKey = new EdgeKey(fromNodeId, toNodeId);
			}

			/** Minutes the ride or transfer takes. */
			public int getRealTime() {
				return realTime == null ? time : realTime;
			}

			public EdgeKey getEdgeKey() {
				return edgeKey;
			}
		}

		public class EdgeKey {
			public final int fromNodeId;
			public final int toNodeId;

			public EdgeKey(int fromNodeId, int toNodeId) {
				this.fromNodeId = fromNodeId;
				this.toNodeId = toNodeId;
			}

			@Override
			public boolean equals(Object o) {
				// Without these overrides, a new EdgeKey could never find its edge in the edges
				// map.
				return o instanceof EdgeKey && ((EdgeKey) o).fromNodeId == fromNodeId && ((EdgeKey) o).toNodeId == toNodeId;
			}

			@Override
			public int hashCode() {
				// Equal keys give equal hashes: (2, 5) hashes to 67.
				return fromNodeId * 31 + toNodeId;
			}
		}

		/** First and last train leaving nodeId toward nextNodeId for destination destId. */
		public class LineStationDest {
			/** Last trains before this hour run after midnight and count on the next day. */
			private static final int NEXT_DAY_BEFORE_HOUR = 4;

			public int nodeId;
			public int nextNodeId;
			public int destId;
			public String firstMetroTime;
			public String lastMetroTime;
			public int firstMetroTimeInt;
			public int lastMetroTimeInt;

			/** "HH:mm" in minutes after midnight; a last train after midnight counts on the next day. -1 if unreadable. */
			public int timeString2Int(String time, boolean isLastTime) {
				try {
					String[] hm = time.trim().split(":");
					int hour = Integer.parseInt(hm[0]);
					int minutes = hour * 60 + Integer.parseInt(hm[1]);
					// As a last train, "00:30" gives 30 + 1440 = 1470, which sorts after "23:50"
					// at 1430; as a first train it stays 30.
					if (isLastTime && hour < NEXT_DAY_BEFORE_HOUR) {
						minutes += 24 * 60;
					}
					return minutes;
				} catch (Exception e) {
					return -1;
				}
			}

			public String timeInt2String(int time) {
				// Wraps any value into one day, negative ones included: 1470 gives "00:30" and -10
				// gives "23:50".
				int minutes = (time % (24 * 60) + 24 * 60) % (24 * 60);
				return String.format("%02d:%02d", minutes / 60, minutes % 60);
			}
		}
	}
}
