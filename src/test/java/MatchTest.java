import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The match, reached as a user reaches it (main menu, opponent grid, kick-off menu, coin toss),
 * then its jobs in the order a match runs them, each followed by the rules it rests on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
    /**
     * Finds the first declared method by name only, so overloads can't be told apart.
     */
    static Object call(String name, Object... args) throws Throwable {
        for (Method m : Class.forName("MatchCanvas", false, Emu.midlet.getClass().getClassLoader()).getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                // A method handle throws the method's own exception rather than an
                // InvocationTargetException, and unboxes the Integer arguments.
                return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int mc(String name) throws Exception {
        return Emu.getInt("MatchCanvas", name);
    }

    static int[][] team() throws Exception {
        return (int[][]) Emu.get("MatchCanvas", "teamState");
    }

    static int[][][] players() throws Exception {
        return (int[][][]) Emu.get("MatchCanvas", "playerStates");
    }

    static int[] ball() throws Exception {
        return (int[]) Emu.get("MatchCanvas", "ballState");
    }

    static int screen() throws Exception {
        return Emu.getInt("ManagerScreen", "currentScreen");
    }

    /** Waits for open play (state 0) in the match. */
    static void waitPlay() throws Exception {
        assertTrue(Emu.waitFor(() -> mc("phase") == 5 && mc("state") == 0, 20000));
    }

    /** A new trial user (the headless host keeps the record store in memory), then Play, an unlocked team of row 9, Kick off and the coin toss. */
    @BeforeClass
    public static void reachMatch() throws Exception {
        // Tests run in name order (a_ to g_) on this one match; g_ ends the match, so it must sort
        // last.
        Emu.boot();
        assertTrue(Emu.waitFor(() -> mc("phase") == 2, 15000));
        Thread.sleep(500);
        // 53 is KEY_NUM5 and 54 KEY_NUM6: Play, a move along row 9, then picking that team opens
        // screen 5.
        Emu.press(53);
        Emu.press(54);
        Emu.press(53);
        assertEquals(5, screen());
        // Kick off starts the toss (16); the loop waits for its result (17), then 5 again loads
        // the match.
        Emu.press(53);
        assertTrue(Emu.waitFor(() -> screen() == 17, 10000));
        Emu.press(53);
        assertTrue(Emu.waitFor(() -> mc("phase") == 5, 10000));
    }

    /** Loading ends in the match: kick-off (state 1) turns into play, the score line names both teams, the clock counts. */
    @Test
    public void a_kickOff() throws Throwable {
        waitPlay();
        byte[][] names = (byte[][]) Emu.get("ManagerScreen", "teamNames");
        // The first 17 bytes of hudText are the score line; each name is names[i][0] bytes long
        // from byte 1.
        String line = new String((byte[]) Emu.get("MatchCanvas", "hudText"), 0, 17);
        assertTrue(line, line.startsWith(new String(names[0], 1, names[0][0])) && line.contains(new String(names[1], 1, names[1][0])));
        // tickMs 300 runs the clock fast enough to reach minute 2 within 5 s; 100000 then all but
        // stops it, so later tests stay in the first half until g_ runs it again.
        Emu.set("MatchCanvas", "tickMs", 300);
        assertTrue(Emu.waitFor(() -> mc("elapsed") >= 2, 5000));
        Emu.set("MatchCanvas", "tickMs", 100000);
    }

    /** atan2Lookup agrees with Math.atan2 within one step in all octants and on the diagonals. */
    @Test
    public void a_atan2AllOctants() throws Throwable {
        for (int dx = -70; dx <= 70; dx++) {
            for (int dy = -70; dy <= 70; dy++) {
                if (dx != 0 || dy != 0) {
                    int a = (Integer) call("atan2Lookup", dx, dy);
                    // atan2(dx, dy) measures from the +y axis, scaled to 256 steps a turn, so 128
                    // steps is pi.
                    double want = Math.atan2(dx, dy) * 128 / Math.PI;
                    // Wraps the difference into -128 to 128 steps; the +384 keeps Java's signed %
                    // positive. For a 255 and want -0.5: (255.5 + 384) % 256 - 128 = -0.5, an
                    // error of 0.5.
                    double err = Math.abs(((a - want) % 256 + 384) % 256 - 128);
                    assertTrue(dx + "," + dy + " gave " + a, err <= 1);
                }
            }
        }
    }

    /** A direction key runs the controlled player that way. */
    @Test
    public void b_playing() throws Throwable {
        waitPlay();
        // Presses 5 until the user's active player's action (index 10) is 7 or 9; the wait's
        // result is not asserted.
        Emu.waitFor(() -> {
            int action = ((int[][]) Emu.get("MatchCanvas", "activePlayers"))[0][10];
            if (action != 7 && action != 9) {
                Emu.press(53);
            }
            return action == 7 || action == 9;
        }, 10000);
        // me is the live array, so the lambda below sees the game's updates.
        int[] me = ((int[][]) Emu.get("MatchCanvas", "activePlayers"))[0];
        Emu.press(52);
        int x = me[0];
        // Positions are 16.16 fixed point: passes once x falls more than 10 px after pressing 4
        // (KEY_NUM4), or when the action leaves 7 and 9.
        assertTrue(Emu.waitFor(() -> me[0] < x - (10 << 16) || me[10] != 7 && me[10] != 9, 3000));
    }

    /** A ball over the away goal line scores for the home side, credits the last receiver, and play restarts from the centre. */
    @Test
    public void c_goal() throws Throwable {
        waitPlay();
        int[] b = ball();
        int[][] t = team();
        int home = t[0][4];
        int away = t[1][4];
        int[] goals = (int[]) Emu.get("MatchCanvas", "goalCounts");
        int scorer = players()[0][3][32];
        int before = goals[scorer];
        // the away team's goal line is y 320 when its end is 0
        int down = t[1][3] == 0 ? 1 : -1;
        for (int i = 0; i < 12; i++) {
            // Twelve players: i & 1 is the side and i >> 1 the slot from 0 to 5.
            int[] p = players()[i & 1][i >> 1];
            p[13] = 0;
            if (p[10] == 7) {
                call("applyAction", p, t[i & 1], 0, 0, 3);
            }
        }
        // passSlot 3 and side 0 match the home player 3 whose goalCounts entry, by index 32, is
        // checked below.
        Emu.set("MatchCanvas", "passSlot", 3);
        Emu.set("MatchCanvas", "side", 0);
        b[11] = 0;
        // x 120 is the middle of the 240 px pitch; y 317 moving down (or 2 moving up) crosses the
        // goal line within a tick or two.
        b[0] = 120 << 16;
        b[1] = down > 0 ? 317 << 16 : 2 << 16;
        b[2] = 0;
        b[3] = 0;
        b[4] = down * (4 << 16);
        b[5] = 0;
        assertTrue(Emu.waitFor(() -> mc("state") == 8, 2000));
        assertEquals(home + 1, t[0][4]);
        assertEquals(away, t[1][4]);
        assertEquals(before + 1, goals[scorer]);
        assertTrue(Emu.waitFor(() -> mc("state") == 1, 20000));
        // 160 is the middle of the 320 px pitch, the centre spot for the restart.
        assertEquals(160, ball()[1] >> 16);
    }

    /** With fouls on, fouls give bookings; a second booking sends the player off, who walks out and gets a return minute. */
    @Test
    public void d_foulsAndSendingOff() throws Throwable {
        waitPlay();
        Emu.set("ManagerScreen", "foulsOption", 1);
        int[] offender = players()[1][2];
        int[] victim = players()[0][3];
        boolean sentOff = false;
        for (int i = 0; i < 20 && !sentOff; i++) {
            waitPlay();
            victim[0] = 100 << 16;
            victim[1] = 160 << 16;
            // One booking on record before each foul, so a foul that books makes it 2 and sends
            // him off; awardFoul doesn't book every time, hence up to 20 tries.
            offender[33] = 1;
            call("awardFoul", 0, offender, victim);
            sentOff = offender[33] == 2;
            if (!sentOff) {
                assertTrue(mc("state") == 5 || mc("state") == 12);
                Emu.press(53);
                Emu.waitFor(() -> mc("state") == 0, 5000);
                Emu.press(53);
            }
        }
        assertTrue(sentOff);
        assertEquals(11, mc("state"));
        assertEquals(2, mc("sentOffSlot"));
        assertEquals(1, mc("sentOffTeam"));
        assertTrue(Emu.waitFor(() -> mc("state") == 5, 15000));
        // The return minute is 4 minutes after the sending-off.
        assertEquals(mc("elapsed") + 4, offender[31]);
        // the free kick waits for the human taker's fire key
        Emu.waitFor(() -> {
            Emu.press(53);
            return mc("state") == 0;
        }, 10000);
        assertEquals(0, mc("state"));
    }

    /** In open play the user's player in slot stands on the ball, the computer's player 4 idle gap px from him on his goal side. */
    static int[] standOnBall(int slot, int gap) throws Throwable {
        waitPlay();
        for (int k = 0; k < 12; k++) {
            players()[k & 1][k >> 1][13] = 0;
        }
        int[] carrier = players()[0][slot];
        int[] chaser = players()[1][4];
        carrier[0] = 60 << 16;
        carrier[1] = 160 << 16;
        ball()[0] = carrier[0];
        ball()[1] = carrier[1];
        call("applyAction", carrier, team()[0], 0, 0, 3);
        call("takePossession", carrier, 0);
        chaser[0] = carrier[0];
        // Same x as the carrier; y is 160 + gap when the computer's end is 0, else 160 - gap.
        chaser[1] = (team()[1][3] == 0 ? 160 + gap : 160 - gap) << 16;
        call("applyAction", chaser, team()[1], 0, 0, 3);
        return carrier;
    }

    /** The computer's chase next to a standing carrier: its sliding tackles foul sooner or later with fouls on, never with fouls off. */
    @Test
    public void e_foulsOption() throws Throwable {
        // The option is 1 (fouls on) or 0; up to 30 chases each, until matchStats[7], the foul
        // count, rises.
        for (int gems = 0; gems < 2; gems++) {
            Emu.set("ManagerScreen", "foulsOption", gems);
            int[] r = (int[]) Emu.get("ManagerScreen", "matchStats");
            int fouls = r[7];
            for (int i = 0; i < 30 && r[7] == fouls; i++) {
                int[] carrier = standOnBall(4, 6);
                assertTrue(Emu.waitFor(() -> carrier[13] == 0, 3000));
            }
            // The count may rise only with fouls on, and must rise within the 30 chases.
            assertEquals(gems == 1, r[7] > fouls);
        }
        // A foul leaves a restart, so 5 is pressed until open play resumes for the next test.
        Emu.waitFor(() -> {
            Emu.press(53);
            return mc("state") == 0;
        }, 10000);
    }

    /** A carrier standing on the ball in open play, a computer player right next to him: the computer takes the ball within a few seconds, every time. */
    @Test
    public void e_standingCarrier() throws Throwable {
        Emu.set("ManagerScreen", "foulsOption", 0);
        for (int i = 0; i < 5; i++) {
            int[] carrier = standOnBall(4, 1);
            assertTrue(Emu.waitFor(() -> carrier[13] == 0, 3000));
        }
    }

    /** The floor for 320 ticks is the user's boost: a boosting defender (role 3) on the ball is tackled by the computer's chase as any carrier. */
    @Test
    public void e_boostingDefender() throws Throwable {
        Emu.set("ManagerScreen", "foulsOption", 0);
        for (int i = 0; i < 10; i++) {
            int[] carrier = standOnBall(1, 6);
            // A full meter with boosting on keeps the carrier's boost running while the computer
            // chases.
            Emu.set("MatchCanvas", "powerMeter", 25600);
            Emu.set("MatchCanvas", "boosting", true);
            assertTrue(Emu.waitFor(() -> carrier[13] == 0, 3000));
            // Index 22 counts the ticks he stays floored after the tackle; at most 80.
            assertTrue("floored for " + carrier[22], carrier[22] <= 80);
        }
        Emu.set("MatchCanvas", "boosting", false);
    }

    /** An opponent within 20 px of the ball counts in the near sector of his direction from it: floored straight up the pitch, sector 4 (the others 80 px away). */
    @Test
    public void e_nearSectors() throws Throwable {
        waitPlay();
        for (int k = 0; k < 12; k++) {
            players()[k & 1][k >> 1][13] = 0;
            if (k > 1) {
                // Every player but the two in slot 0 goes to y 80 or 240, 80 px from the ball at
                // 160, so only the rival is near.
                players()[k & 1][k >> 1][1] = (k & 2) == 0 ? 80 << 16 : 240 << 16;
                call("applyAction", players()[k & 1][k >> 1], team()[k & 1], 0, 0, 3);
            }
        }
        int[] rival = players()[0][4];
        int[] b = ball();
        b[11] = 0;
        b[0] = 100 << 16;
        b[1] = 160 << 16;
        b[2] = 0;
        b[3] = 0;
        b[4] = 0;
        b[5] = 0;
        Emu.set("MatchCanvas", "side", 1);
        rival[0] = b[0];
        // 12 px above the ball, within the 20 px near range; applyAction's last argument 17 floors
        // him.
        rival[1] = b[1] - (12 << 16);
        call("applyAction", rival, team()[0], 0, 0, 17);
        int[] near = (int[]) Emu.get("MatchCanvas", "nearSector");
        Thread.sleep(100);
        assertTrue("sector " + near[4], Emu.waitFor(() -> near[4] == 4, 2000));
    }

    /** The left soft key pauses into screen 8; Resume goes on from the same score and minute. */
    @Test
    public void f_pause() throws Throwable {
        waitPlay();
        int minute = mc("elapsed");
        int home = team()[0][4];
        Emu.press(-6);
        assertTrue(Emu.waitFor(() -> mc("phase") == 3 && screen() == 8, 5000));
        Emu.press(53);
        assertTrue(Emu.waitFor(() -> mc("phase") == 5, 10000));
        assertEquals(minute, mc("elapsed"));
        assertEquals(home, team()[0][4]);
    }

    /** The shoot key charges while held (the meter) and shoots on release; with the box option off, not inside the box the side attacks. */
    @Test
    public void b_shooting() throws Throwable {
        for (int allowed = 1; allowed >= 0; allowed--) {
            Emu.set("ManagerScreen", "shotsInBoxOption", allowed);
            boolean held = false;
            for (int i = 0; i < 5 && !held; i++) {
                waitPlay();
                int[][] t = team();
                for (int k = 0; k < 12; k++) {
                    int[] p = players()[k & 1][k >> 1];
                    p[13] = 0;
                    if (k > 1 && (k & 1) == 1) {
                        p[1] = 160 << 16;
                    }
                }
                int[] me = players()[0][4];
                me[0] = 100 << 16;
                // y 50 when home's end is 0, else 270: 50 px from the goal line home attacks,
                // inside that box.
                me[1] = (t[0][3] == 0 ? 50 : 270) << 16;
                ball()[0] = me[0];
                ball()[1] = me[1];
                call("applyAction", me, t[0], 0, 0, 3);
                call("takePossession", me, 0);
                int[] r = (int[]) Emu.get("ManagerScreen", "matchStats");
                int shots = r[2];
                // 42 is KEY_STAR; it is held 300 ms by hand because Emu.press holds a key only 150
                // ms.
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(42);
                Thread.sleep(300);
                // Index 13 at 1 means the shot is charging; when the press isn't taken up, the
                // round is tried again, up to 5 times.
                held = me[13] == 1;
                int power = mc("shotPower");
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(42);
                Thread.sleep(300);
                if (held) {
                    assertEquals(allowed == 1, power > 10);
                    // The shot count rises by one only when shots in the box are allowed.
                    assertEquals(shots + allowed, r[2]);
                }
            }
            assertTrue(held);
        }
    }

    /** Minute 20: half-time menu (9), second half with the ends changed; minute 40: statistics (15), result (18), menu; a win stars the opponent, raises the streak and is saved. */
    @Test
    public void g_halfAndFullTime() throws Throwable {
        waitPlay();
        int homeEnd = team()[0][3];
        int[] apps = (int[]) Emu.get("MatchCanvas", "appearanceCounts");
        int played = apps[players()[0][1][32]];
        // tickMs 100 runs the clock fast again, so minute 20 (half time) comes within seconds.
        Emu.set("MatchCanvas", "tickMs", 100);
        assertTrue(Emu.waitFor(() -> mc("state") == 3, 10000));
        assertTrue(Emu.waitFor(() -> mc("phase") == 3 && screen() == 9, 10000));
        Emu.press(53);
        assertTrue(Emu.waitFor(() -> mc("phase") == 5 && mc("state") != 3, 10000));
        assertEquals(1, mc("half"));
        assertEquals(homeEnd ^ 1, team()[0][3]);
        int[] streak = (int[]) Emu.get("ManagerScreen", "statValues");
        int wins = streak[1];
        int opponent = 1 << Emu.getInt("ManagerScreen", "selectedTeam");
        Emu.set("MatchCanvas", "tickMs", 100);
        assertTrue(Emu.waitFor(() -> {
            // Keeps home one goal ahead on every poll until full time, so the match always ends in
            // a win.
            team()[0][4] = team()[1][4] + 1;
            return mc("phase") == 2 && screen() == 15;
        }, 20000));
        assertEquals(played + 1, apps[players()[0][1][32]]);
        assertEquals(wins + 1, streak[1]);
        assertEquals(opponent, Emu.getInt("ManagerScreen", "beatenMask") & opponent);
        // Cleared in memory, then loadRecords must bring both back from the record store, which
        // shows the win was saved.
        Emu.set("ManagerScreen", "beatenMask", 0);
        streak[1] = 0;
        Method load = Class.forName("ManagerScreen", false, Emu.midlet.getClass().getClassLoader()).getDeclaredMethod("loadRecords");
        load.setAccessible(true);
        load.invoke(null);
        assertEquals(wins + 1, streak[1]);
        assertEquals(opponent, Emu.getInt("ManagerScreen", "beatenMask") & opponent);
        // The left soft key (-6) leaves the statistics for the result screen 18.
        Emu.press(-6);
        assertTrue(Emu.waitFor(() -> screen() == 18, 5000));
    }
}
