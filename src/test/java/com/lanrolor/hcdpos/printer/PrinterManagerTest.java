/*
 * Tests PrinterManager's binding to the printer AIDL service and the wrappers around its calls,
 * with the service object created by Robolectric serving the binder. register maps the intent
 * attach() binds with to that binder, so bindService succeeds. Connection callbacks arrive on the
 * main looper, so a test runs the looper before it expects isServiceReady. One test forces every
 * call through the generated Proxy by refusing a local interface, another checks each wrapper's
 * fallback value when no service is bound, and the board properties the static checks read are
 * cleared after each test.
 */
package com.lanrolor.hcdpos.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.lanrolor.hcdprinterservice.PrinterService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrinterManagerTest {
    /**
     * register's intent must equal the one attach() builds, or Robolectric will not hand out the
     * registered binder.
     */
    private static final String ACTION = "com.lanrolor.hcdprinterservice.AIDL_SERVICE";
    private static final String PKG = "com.lanrolor.hcdprinterservice";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setupService runs the service's lifecycle; tests read its onBind binder and its counters
     * printed, cashBoxOpens and buzzerCalls.
     */
    private final PrinterService service = Robolectric.setupService(PrinterService.class);

    /** Registers binder as the service attach() binds. */
    private void register(IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(PKG),
                new ComponentName(PKG, PrinterService.class.getName()), binder);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void resetProperties() {
        // Empties every property supportChecksFollowTheBoardProperties sets, so later tests see
        // none of them.
        for (String key : new String[] {"ro.rk.hw.mcu_tty", "ro.rk.hw.printer_size", "ro.rk.hw.printer_monitor"}) {
            android.os.SystemProperties.set(key, "");
        }
    }

    @Test
    public void bindsEnsuresAndDetaches() throws Exception {
        register(service.onBind(null));
        PrinterManager pm = new PrinterManager(app);
        // attach is true once the bind is accepted; readiness waits for onServiceConnected, which
        // only arrives when the looper is run.
        assertTrue(pm.attach());
        assertFalse(pm.isServiceReady());
        idle();
        assertTrue(pm.isServiceReady());
        assertTrue(pm.attach()); // already attached: no second bind
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // detach unbinds and clears readiness, so wrappers fall back again, as the -1 status
        // shows.
        pm.detach();
        assertFalse(pm.isServiceReady());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(-1, pm.getMCUStatus());

        // ensurePrinterManagerAttached blocks until the callback arrives on the main looper
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // Run on a worker because ensurePrinterManagerAttached blocks until the connect
            // callback, and that callback only comes while this thread keeps running the main
            // looper: up to 1000 rounds of 10 ms.
            Future<Boolean> ensured = worker.submit(pm::ensurePrinterManagerAttached);
            for (int i = 0; i < 1000 && !ensured.isDone(); i++) {
                idle();
                Thread.sleep(10);
            }
            assertTrue(ensured.get());
            assertTrue(pm.isServiceReady());
            // Already connected, so it returns true without waiting.
            assertTrue(pm.ensurePrinterManagerAttached());

            // a bind accepted but never connected (the main looper is not run): it gives up
            PrinterManager waiting = new PrinterManager(app);
            // register's mapping still applies, so the bind is accepted, but the test thread is
            // blocked in get and never runs the looper. The 30 s limit only bounds the test; the
            // false comes from the method's own limit.
            assertFalse(worker.submit(waiting::ensurePrinterManagerAttached).get(30, TimeUnit.SECONDS));
            assertFalse(waiting.isServiceReady());
        } finally {
            worker.shutdownNow();
        }
    }

    @Test
    public void printsAndDrivesThePrinterThroughTheProxy() throws Exception {
        // The service's local Stub; the anonymous Binder below forwards every transaction to it.
        final Binder stub = (Binder) service.onBind(null);
        // a remote binder: the app gets the generated Proxy and every call is marshalled
        register(new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // A null local interface makes asInterface wrap the binder in the Proxy instead of
                // returning the Stub.
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        });
        PrinterManager pm = new PrinterManager(app);
        pm.attach();
        idle();
        assertFalse(pm.mService instanceof IPrinterManager.Stub);

        assertTrue(pm.doPrint("ab\n".getBytes()));
        assertTrue(pm.doPrintUTF8("票\n".getBytes("UTF-8")));
        assertTrue(pm.doPrintBmp(new byte[] {0x1d, 0x76}));
        // printed holds every byte the service was asked to print, in call order.
        byte[] all = service.printed.toByteArray();
        // The last two bytes come from doPrintBmp, so the rest must decode as the two UTF-8 texts,
        // with 0x76 as the final byte.
        assertEquals("ab\n票\n", new String(all, 0, all.length - 2, "UTF-8"));
        assertEquals(0x76, all[all.length - 1]);
        // The buffer size equals the printed length: "ab\n" is 3 bytes, "票\n" is 4 in UTF-8, plus
        // 2 bitmap bytes, giving 9.
        assertEquals(all.length, pm.getPrinterBufferSize());

        assertTrue(pm.openCashBox(1));
        assertEquals(1, service.cashBoxOpens);
        // The buzzer is refused while it is disabled; after setBuzzerEnable(true), the same call
        // succeeds.
        assertFalse(pm.openBuzzer(1, true, 100, 100));
        assertTrue(pm.setBuzzerEnable(true));
        assertEquals(1, pm.getBuzzerEnable());
        assertTrue(pm.openBuzzer(1, true, 100, 100));
        assertEquals(2, service.buzzerCalls);
        assertTrue(pm.setFeedKeyEnable(true));
        assertEquals(1, pm.getFeedKeyValue());
        // The service keeps a running cutter step count: true adds and false subtracts, so 0 + 5 =
        // 5, then 5 - 2 = 3.
        assertEquals(5, pm.doCutterStep(true, 5));
        assertEquals(3, pm.doCutterStep(false, 2));

        pm.setMCUStatus(1);
        // Status 1 counts as normal; status 10 is an MCU update failure and is not normal.
        assertTrue(pm.isMCUStatusNormal(pm.getMCUStatus()));
        pm.setMCUStatus(10);
        assertTrue(pm.isMCUStatusMCUUpdateFail(pm.getMCUStatus()));
        assertFalse(pm.isMCUStatusNormal(pm.getMCUStatus()));
        assertTrue(pm.setMCUReady(true));
        assertTrue(pm.getMCUReady());
        assertEquals("stand-in 0", pm.getPrinterVendorAndVersion());
        assertEquals(0L, pm.getMCUFlashSize());

        PrinterExtraData extra = pm.getPrinterExtraData();
        assertEquals(2, extra.getPrinterNum());
        // The printed length in the extra data matches the bytes printed above, and the reset sets
        // it back to 0.
        assertEquals(all.length, extra.getPrinterLength());
        assertEquals(4, extra.getCutterNum());
        assertTrue(pm.resetPrinterExtraData());
        assertEquals(0, pm.getPrinterExtraData().getPrinterLength());
    }

    @Test
    public void everyWrapperFailsWithoutAService() {
        // Never attached, so every wrapper takes its fallback: -1 for ints, false for booleans,
        // -1L, an empty string and null.
        PrinterManager pm = new PrinterManager(app);
        byte[] b = {1};
        assertFalse(pm.isServiceReady());
        for (int v : new int[] {pm.getNormalMCUChipID(), pm.getMCUChipID(), pm.getMCUVersion(),
                pm.getMCUStatus(), pm.getPrinterStatus(), pm.getPrinterStatusWithoutWarning(),
                pm.getPrinterBufferSize(), pm.getDockHWVersion(), pm.getFeedKeyValue(),
                pm.doCutterStep(true, 1), pm.getPrinterHeaterTemperature(), pm.getBuzzerEnable(),
                pm.doCommonSetting(1, 2)}) {
            assertEquals(-1, v);
        }
        for (boolean v : new boolean[] {pm.verifyMCUMagicNumber(), pm.doMCUCheckAndUpdate(true),
                pm.openCashBox(1), pm.openBuzzer(1, true, 1, 1), pm.setSpeakIO(true), pm.doPrint(b),
                pm.doPrintNew(b), pm.doPrintUTF8(b), pm.doPrintUTF8New(b), pm.doPrintUTF8NewFlag(1, b),
                pm.doPrintBmp(b), pm.doUsartTest(b), pm.getMCUReady(), pm.setMCUReady(true),
                pm.checkMCUFileNameVersion(), pm.checkMCUFlashIntegrity(), pm.checkPrinterCutter(),
                pm.setFeedKeyEnable(true), pm.setBuzzerEnable(true), pm.resetPrinterExtraData()}) {
            assertFalse(v);
        }
        pm.setMCUStatus(1);
        assertTrue(pm.getPrinterCutterStatus());
        assertEquals(-1L, pm.getMCUFlashSize());
        assertEquals("", pm.getPrinterVendorAndVersion());
        assertNull(pm.getPrinterExtraData());

        // Making the action unbindable makes bindService fail, so attach reports false.
        shadowOf(app).declareActionUnbindable(ACTION);
        assertFalse(pm.attach());
    }

    @Test
    public void extraDataKeepsEachCounterAcrossAParcel() {
        Parcel parcel = Parcel.obtain();
        // Six distinct values, so a field written or read in the wrong slot would show up as a
        // mismatch; the parcel is rewound to 0 before reading.
        new PrinterExtraData(1, 2, 3, 4, 5, 6).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PrinterExtraData d = PrinterExtraData.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(1, d.getPrinterNum());
        assertEquals(2, d.getPrinterLength());
        assertEquals(3, d.getCutterNum());
        assertEquals(4, d.getCutterExcNum());
        assertEquals(5, d.getTempExcNum());
        assertEquals(6, d.getCoverExcNum());
    }

    @Test
    public void supportChecksFollowTheBoardProperties() {
        // With the properties empty all three checks are false. Any mcu_tty makes isSupport true,
        // a printer_size of "58" makes is58Printer true and "80" does not, and "true" enables the
        // monitor.
        assertFalse(PrinterManager.isSupport());
        assertFalse(PrinterManager.is58Printer());
        assertFalse(PrinterManager.usePrinterMonitor());
        android.os.SystemProperties.set("ro.rk.hw.mcu_tty", "/dev/ttyS1");
        android.os.SystemProperties.set("ro.rk.hw.printer_size", "58");
        android.os.SystemProperties.set("ro.rk.hw.printer_monitor", "true");
        assertTrue(PrinterManager.isSupport());
        assertTrue(PrinterManager.is58Printer());
        assertTrue(PrinterManager.usePrinterMonitor());
        android.os.SystemProperties.set("ro.rk.hw.printer_size", "80");
        assertFalse(PrinterManager.is58Printer());
    }
}
