/*
 * Process-wide server configuration: TCP server address, ad settings, service options, language
 * list, localized strings, and version and store-link fields. loadFromCache or loadFromJson parses
 * JSON with Gson into a temporary Xconf and copies its fields into the singleton. References taken
 * from getInstance therefore stay the same object and see the new values. Gson matches JSON keys
 * to field names here and in the nested classes, so renaming a field changes which key it reads.
 */
package net.calrizo.randomchat.android.common;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

import net.calrizo.randomchat.android.util.CacheStore;

public class Xconf {

    private Xconf(Context context) {
        this.context = context;
    }

    private static Xconf instance;
    /**
     * The first caller's context is kept and used for cache reads and resource lookups.
     */
    public static Xconf getInstance(Context context) {
        if (instance == null) {
            instance = new Xconf(context);
        }
        return instance;
    }

    /**
     * Returns false and leaves the current values untouched when the JSON is null or Gson can't
     * parse it; the parse exception is swallowed. Only the listed fields are copied, so the
     * temporary object's context is never used.
     */
    private boolean loadData(JSONObject json) {
        if (json == null) {
            return false;
        }

        Xconf conf = null;
        try{
            conf = new com.google.gson.Gson().fromJson(json.toString(), Xconf.class);
        }
        catch(Exception e){
        }

        if (conf == null) {
            return false;
        }

        instance.tcpServer = conf.tcpServer;
        instance.ad = conf.ad;
        instance.service = conf.service;
        instance.languages = conf.languages;
        instance.language = conf.language;

        instance.forceUpdate = conf.forceUpdate;
        instance.newVersionAvailable = conf.newVersionAvailable;
        instance.maxVersion = conf.maxVersion;
        instance.marketLink = conf.marketLink;
        instance.richtalkAdLinks =  conf.richtalkAdLinks;

        return true;
    }

    private Context context;

    private TcpServer tcpServer;
    private Service service;
    private Ad ad;

    /**
     * languages lists the available language entries; language maps string keys to localized text.
     */
    private Languages[] languages;
    private HashMap<String, String> language;

    /**
     * Version and store fields are package-private and are filled only through loadData.
     */
    boolean forceUpdate;
    boolean newVersionAvailable;
    int maxVersion;
    String marketLink;
    public RichTalkAdLinks richtalkAdLinks;

    public Ad getAd() {
        return ad;
    }

    /**
     * Returns the code of the first entry flagged basic, or null if there is none.
     */
    public String getDefaultLanguageCode() {
        for (Languages lang : languages) {
            if (lang.isBasic()) {
                return lang.getCd();
            }
        }

        return null;
    }

    /**
     * Looks up the loaded map first and turns each "<br>" into a newline. Otherwise it tries a
     * string resource of the same name in the app package; resource text gets no "<br>"
     * conversion. A key found nowhere comes back as the key plus "-", such as "menu_camera-". It
     * reads the map through the singleton, so a load must have succeeded first.
     */
    public String getLanguage(String key) {
        String value = instance.language.get(key);

        if(value == null)
        {
            try {
                int resId = context.getResources().getIdentifier(key, "string", context.getPackageName());
                if(resId != 0) {
                    value = context.getString(resId);
                }
            }
            catch (Exception e) {
            }
        }
        else
        {
            value = value.replaceAll("<br>","\n");
        }

        if(value==null) {
            value = key + "-";
        }

        return value;
    }

    public Languages[] getLanguages() {
        return languages;
    }

    public String getMarketLink() {
        return marketLink;
    }

    public int getMaxVersion() {
        return maxVersion;
    }

    public RichTalkAdLinks getRichtalkAdLinks() {
        return richtalkAdLinks;
    }

    public Service getService() {
        return service;
    }

    public TcpServer getTcpServer() {
        return tcpServer;
    }

    /**
     * Display text of the first language whose code equals the argument, or null.
     */
    public String getTextFromLanguages(String code) {
        for (Languages l : languages) {
            if (l.getCd().equals(code)) {
                return l.getText();
            }
        }

        return null;
    }

    /**
     * Exact, case-sensitive code match against the loaded list.
     */
    public boolean hasLanguage(String code) {
        for (Languages l : languages) {
            if (l.getCd().equals(code)) {
                return true;
            }
        }

        return false;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public boolean isNewVersionAvailable() {
        return newVersionAvailable;
    }

    /**
     * Expects the "xconf" cache entry to hold a JSONObject; a missing entry gives false.
     */
    public boolean loadFromCache() {
        Object obj = CacheStore.readCache(context, "xconf");
        return loadData((JSONObject)obj);
    }

    public boolean loadFromJson(JSONObject json) {
        return loadData(json);
    }

	/**
	 * Ad block read from the "ad" key. Each placement has its own settings object and a using
	 * flag.
	 */
	public class Ad {
		private AppJolt appJolt;
		private AdInfo banner;
		private AdInfo close;
		private AdInfo interstitial;
		private NativeAd nativeAd;
		
		private boolean usingBanner;
		private boolean usingClose;
		private boolean usingInterstitial;
		private boolean usingNative = true;

        public AppJolt getAppJolt() {
            return appJolt;
        }

		public Ad.AdInfo getBanner() {
					return banner;
				}

		public Ad.AdInfo getClose() {
					return close;
				}

		public Ad.AdInfo getInterstitial() {
					return interstitial;
				}

        public Ad.NativeAd getNativeAd() {
            return nativeAd;
        }

		public boolean isUsingBanner() {
					return usingBanner;
				}

		public boolean isUsingClose() {
					return usingClose;
				}

        public boolean isUsingInterstitial() {
            return usingInterstitial;
        }

        public boolean isUsingNative() {
            return usingNative;
        }

		public class AppJolt {
		    private boolean isShowEula;
            public boolean isShowEula() {
                return isShowEula;
            }
        }
        public class AdInfo {
			private String appCd;
			private int timeout;
			private String platform;

			private long showPerConnCount;
			private long showPerConnTime;

			public String getAppCd() {
				return appCd;
			}

			public String getPlatform() {
				return platform;
			}

			public long getShowPerConnCount()
			{ return showPerConnCount; }

			public long getShowPerConnTime() {
				return showPerConnTime;
			}

			public int getTimeout() {
				return timeout;
			}

		}

        public class NativeAd {
            private String appCd;
            private String platform;

            public String getAppCd() {
                return appCd;
            }

            public String getPlatform() {
                return platform;
            }

        }
	}

    /**
     * One entry of the "languages" array; getDefaultLanguageCode picks the first one marked basic.
     */
    public class Languages {
        private String cd;
        private String text;
        private boolean basic;

        public String getCd() {
            return cd;
        }

        public String getText() {
            return text;
        }

        public boolean isBasic() {
            return basic;
        }
    }

	/**
	 * Read from the "richtalkAdLinks" object. Each field takes the JSON key spelled exactly like
	 * its name, including the leading underscore in _360.
	 */
	public class RichTalkAdLinks {
		public String wechat;
		public String alipay;
		public String _360;
		public String baidu;
		public String xiaomi;
		public String huawei;
		public String qq;
		
		public String getWechat() {
			return wechat;
		}

		public String getAlipay() {
			return alipay;
		}
		public String get_360() {
			return _360;
		}
		public String getBaidu() {
			return baidu;
		}
		public String getXiaomi() {
			return xiaomi;
		}
		public String getHuawei() {
			return huawei;
		}
		public String getQq() {
			return qq;
		}

		
	}
	
    /**
     * Options read from the "service" key, including a nested popup entry.
     */
    public class Service {
        private long connDelay;
        private int matchDelaySec;

        private long msgDelTime;
        private long msgDelCount;
        private int msgDoNotDelCount;

        private Popup popup;
        private long xconfReload;

        private boolean usingSafenumber;
        private boolean usingServerSelection;
        private boolean serverPause;

        private String s1;
        private String s2;
        private String s3;

        public long getConnDelay() {
            return connDelay;
        }

        public int getMatchDelaySec() {
            return matchDelaySec;
        }

        public long getMsgDelCount() {
            return msgDelCount;
        }

        public long getMsgDelTime() {
            return msgDelTime;
        }

        public int getMsgDoNotDelCount() {
            return msgDoNotDelCount;
        }

        public Service.Popup getPopup() {
            return popup;
        }

        public long getXconfReload() {
            return xconfReload;
        }

        public String getS1() { return s1;}
        public String getS2() { return s2;}
        public String getS3() { return s3;}

        public boolean isUsingSafenumber() {
            return usingSafenumber;
        }

        public boolean isUsingServerSelection() {
            return usingServerSelection;
        }

        public boolean isServerPause() {
            return serverPause;
        }

        public class Popup {
            private String url;
            private boolean using;
            private boolean usingJs;

            public String getUrl() {
                return url;
            }

            public boolean isUsing() {
                return using;
            }

            public boolean isUsingJs() {
                return usingJs;
            }
        }
    }

    /**
     * Host and port read from the "tcpServer" key.
     */
    public class TcpServer {
        private String host;
        private int port;

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }

}
