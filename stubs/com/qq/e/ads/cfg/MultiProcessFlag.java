// Stand-in for the GDT ad SDK (com.qq.e.ads), an ad service not rebuilt here.
package com.qq.e.ads.cfg;

public class MultiProcessFlag {
    public static void setMultiProcess(boolean multiProcess) {
    }
}
