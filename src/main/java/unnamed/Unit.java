package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One seat of the two-player table: its hand and melds, riichi, claims, winning-hand and yaku
 * detection, the computer's play, and the drawing of the hand.
 *
 * Tiles are 1..34: 1-9, 10-18 and 19-27 are the three suits (10-18 bamboo), 28-31 the winds East,
 * South, West, North, 32 red, 33 green and 34 white dragon. hand[] has 14 slots: the melds first,
 * 3 slots each (a kan keeps its fourth tile implied), then the concealed tiles; slot 13 takes the
 * drawn or claimed tile. scores[i] is the fan of yaku i, named by string 187 + i; ids below
 * pointRanges[1] are yakuman.
 */
public final class Unit implements Tables {

    private MahjongCanvas game;
    private int seat;

    /** True for the computer seat. */
    public boolean isComputer;

    public int score;
    /** Score at the start of the stage: the cap when the player gives up a stage. */
    public int startScore;
    public int payment;
    /** 1 for the player, opponentIndex + 2 for the opponent (name string 24 + mark). */
    public int mark;
    /** Tiles the challenge deal is short of its target yaku. */
    public int dealSwaps;
    public int startDealSwaps;

    public short[] hand = new short[14];
    public int[] handStates = new int[14];
    public int handSize;
    /** Number of melds; they fill hand[0 .. meldCount * 3 - 1]. */
    public int meldCount;
    /** Options of the kan (screen 21) or chi (screen 22) choice. */
    public short[] tiles = new short[4];
    public int tileCount;
    public int selectedIndex;
    /** Slot to discard on screen 14. */
    public int discardSlot = -1;

    /** Discard index of the riichi, -1 before it. */
    public int riichiIndex = -1;
    /** Riichi declared, its discard still to come. */
    public boolean riichiPending;
    /** Answer to a discard: -1 open, 0 pass, else one bit of actionMask. */
    public int claimFlags;
    /** Claims the last discard allows: 1 chi, 2 pon, 4 kan, 8 ron. */
    public int actionMask;
    /** A ron was passed: no ron until the next own draw. */
    public boolean locked;
    /** Discards made this hand. */
    public int discardsMade;

    public int[] scores = new int[42];
    public int targetYaku;
    public int fanCount;
    /** Tiles the next applySwaps swaps with the wall. */
    public int swapCount;
    public byte[] takenKinds = new byte[5];
    public byte[] takenTiles = new byte[5];

    /** Tiles that complete the 13-tile hand. */
    public short[] waitTiles = new short[34];
    public int waitCount;
    /** Tiles wanted in the slot randomSlot returned. */
    public short[] swapWaitTiles = new short[34];
    public int swapWaitCount;

    /** Item bits: 1 claims blocked, 2 no win (the opponent's items 3 and 5), 4, 8, 0x10-0x40 own items. */
    public int effectFlags;
    public int[] effects = new int[9];
    public int[] effectTimers = new int[9];
    public int effectCount;
    /** Items in stock: the player's are the canvas' itemCounts. */
    public byte[] itemCounts;

    private byte[] meldKinds = new byte[4]; // 1 chi, 2 pon, 3 open kan, 4 closed kan
    private int chances; // 1 ippatsu, 2 rinshan, 4 double riichi
    private long discarded; // bit t: tile t was discarded by this seat
    private int callout = -1;
    private short offered; // the discard findClaims was given
    private int calloutTimer;

    // evaluation state
    private int[] cnt = new int[35];
    private int[] all = new int[35];
    private int[] setKinds = new int[4];
    private int[] setStarts = new int[4];
    private int[] yaku = new int[42];
    private int pair;
    private int best;
    private int mode; // 0 play, 1 generation check, 2 shape only
    private boolean tsumo;
    private int taken;
    private int base;

    public Unit(MahjongCanvas game, int seat, boolean computer) {
        this.game = game;
        this.seat = seat;
        isComputer = computer;
        itemCounts = computer ? new byte[9] : game.itemCounts;
    }

    public static int kindStart(int tile) {
        int i = kindStarts.length - 1;
        while (i > 0 && kindStarts[i] > tile) {
            i--;
        }
        return kindStarts[i];
    }

    public static int fanScore(int id) {
        int c = pointRanges.length - 1;
        while (c > 0 && id < pointRanges[c]) {
            c--;
        }
        return rangeScores[c];
    }

    public void reset() {
        handSize = meldCount = tileCount = selectedIndex = claimFlags = actionMask = 0;
        discardsMade = payment = waitCount = swapWaitCount = 0;
        effectFlags = effectCount = swapCount = chances = calloutTimer = 0;
        discardSlot = riichiIndex = -1;
        riichiPending = locked = false;
        discarded = 0;
        for (int i = 0; i < 42; i++) {
            scores[i] = 0;
            if (i < 14) {
                hand[i] = 0;
                handStates[i] = 0;
            }
            if (i < 9) {
                effects[i] = effectTimers[i] = 0;
                // The computer gets one of each item up to its stage; items 0, 1 and 2 work for
                // the player only.
                if (isComputer) {
                    itemCounts[i] = (byte) (i > 2 && i <= game.opponentIndex + 2 ? 1 : 0);
                }
            }
            if (i < 5) {
                takenKinds[i] = takenTiles[i] = 0;
            }
        }
    }

    // ------------------------------------------------------------ hand generation

    /** Chooses the yaku the next buildHand builds: target, or one drawn by pointTable's weights. */
    public void chooseTarget(int target) {
        swapCount = dealSwaps;
        if (target < 0) {
            int r = game.randomInt(game.rankPointTotal);
            int i = 0;
            while ((r -= pointTable[i + 1]) >= 0) {
                i += 2;
            }
            target = pointTable[i];
            swapCount = 3;
        }
        targetYaku = target;
    }

    /**
     * One attempt to take a complete hand of yaku targetYaku out of the pool into hand[0..13].
     * On failure every taken tile goes back, so the pool is unchanged.
     */
    public boolean buildHand() {
        int t = targetYaku;
        int r = game.randomInt(7);
        int i;
        boolean ok = true;
        taken = 0;
        base = 1 + 9 * game.randomInt(3);
        for (i = 0; i < 5; i++) {
            takenKinds[i] = takenTiles[i] = 0;
        }
        switch (t) {
        case 12:
            for (i = 0; i < 13 && ok; i++) {
                ok = take(6, orphanTiles[i]);
            }
            ok = ok && take(6, orphanTiles[game.randomInt(13)]);
            break;
        case 6:
            for (i = 0; i < 14 && ok; i++) {
                ok = take(6, base + (i < 3 ? 0 : i < 10 ? i - 2 : i < 13 ? 8 : game.randomInt(9)));
            }
            break;
        case 14:
        case 29:
            for (i = 0; i < 7 && ok; i++) {
                int p = t == 14 ? 20 + i : 1 + game.randomInt(34);
                int j = 0;
                while (j < i && hand[j * 2] != p) {
                    j++;
                }
                ok = j == i && take(5, p);
            }
            break;
        case 5:
        case 19:
            // Three dragon triplets, or two and a dragon pair.
            ok = take(2, 32 + r % 3) && take(2, 32 + (r + 1) % 3) && take(t == 5 ? 2 : 5, 32 + (r + 2) % 3);
            break;
        case 9:
        case 11:
            for (i = 0; i < 4 && ok; i++) {
                ok = take(i == 3 && t == 9 ? 5 : 2, 28 + (r + i) % 4);
            }
            break;
        case 41:
            ok = take(2, 32 + r % 3);
            break;
        case 24:
        case 27:
            for (i = 0; i < 3 && ok; i++) {
                ok = take(t == 24 ? 2 : 1, 1 + r + i * 9);
            }
            break;
        case 28:
            for (i = 0; i < 3 && ok; i++) {
                ok = take(1, base + i * 3);
            }
            break;
        case 18:
        case 31:
            ok = take(1, base + r) && take(1, base + r);
            if (t == 18) {
                r = 1 + game.randomInt(27);
                ok = ok && r < 28 && (r - 1) % 9 < 7 && take(1, r) && take(1, r);
            }
            break;
        case 22:
        case 23:
            for (i = 0; i < 3 && ok; i++) {
                ok = pickSet(26);
            }
            break;
        default:
            break;
        }
        while (ok && taken < 12) {
            ok = pickSet(t);
        }
        if (ok && taken == 12) {
            ok = pickSet(-1 - t);
        }
        if (ok) {
            // Yaku that come from play, not from the tiles, only need a complete hand.
            evaluate(true, 1);
            // Kans come from play: four and three triplets stand for them.
            ok = t <= 2 || t == 21 || t >= 33 && t <= 40 || scores[t == 4 ? 3 : t == 22 ? 23 : t] > 0;
        }
        if (!ok) {
            for (i = 0; i < taken; i++) {
                game.restoreMeld(6, hand[i]);
            }
        }
        return ok;
    }

    private boolean take(int kind, int tile) {
        if (tile < 1 || tile > 34 || taken + (kind == 5 ? 2 : kind == 6 ? 1 : 3) > 14
                || !game.takeMeld(kind, tile, hand, taken, true)) {
            return false;
        }
        int i = 0;
        while (i < 5 && takenKinds[i] != 0) {
            i++;
        }
        if (i < 5) {
            takenKinds[i] = (byte) kind;
            takenTiles[i] = (byte) tile;
        }
        taken += kind == 5 ? 2 : kind == 6 ? 1 : 3;
        return true;
    }

    /** Takes a random set (target >= 0) or pair (target = -1 - yaku) that fits the yaku. */
    private boolean pickSet(int target) {
        boolean pairs = target < 0;
        int y = pairs ? -1 - target : target;
        for (int n = 0; n < 40; n++) {
            int t = 1 + game.randomInt(34);
            int k = pairs ? 5 : t < 28 && (t - 1) % 9 < 7 && game.randomInt(2) == 0 ? 1 : 2;
            int hi = k == 1 ? t + 2 : t;
            boolean ok;
            switch (y) {
            case 7:
                ok = inSet(greenTiles, t) && inSet(greenTiles, hi) && (k != 1 || inSet(greenTiles, t + 1));
                break;
            case 13:
                ok = k != 1 && inSet(redTiles, t);
                break;
            case 8:
                ok = t >= 28;
                break;
            case 10:
            case 20:
                ok = k != 1 && isTerminal(t) && (y == 20 || t < 28);
                break;
            case 6:
            case 15:
            case 17:
            case 28:
                ok = t >= base && hi < base + 9 || y == 17 && t >= 28;
                break;
            case 32:
                ok = !isTerminal(t) && !isTerminal(hi);
                break;
            case 16:
            case 25:
                ok = (isTerminal(t) || isTerminal(hi)) && (y == 25 || t < 28);
                break;
            case 30:
                ok = k != 2 && t < 28;
                break;
            case 3:
            case 4:
            case 26:
                ok = k != 1;
                break;
            default:
                ok = true;
                break;
            }
            if (ok && take(k, t)) {
                return true;
            }
        }
        return false;
    }

    private static boolean inSet(short[] set, int t) {
        for (int i = 0; i < set.length; i++) {
            if (set[i] == t) {
                return true;
            }
        }
        return false;
    }

    private static boolean isTerminal(int t) {
        return t >= 28 || (t - 1) % 9 == 0 || (t - 1) % 9 == 8;
    }

    /**
     * Swaps swapCount random slots with wall tiles, gives a 13-tile seat's 14th tile back to the
     * wall, and with refresh recomputes the waits. handSize is left to the deal animation.
     */
    public void applySwaps(int n, boolean refresh) {
        for (; swapCount > 0; swapCount--) {
            int k = game.randomInt(14);
            short t = game.removeTileAt(-1);
            if (t > 0) {
                game.addTile(hand[k]);
                hand[k] = t;
            }
        }
        if (n == 13 && hand[13] != 0) {
            int k = game.randomInt(14);
            game.addTile(hand[k]);
            hand[k] = hand[13];
            hand[13] = 0;
        }
        if (refresh) {
            updateHandState();
        }
    }

    // ------------------------------------------------------------ the hand on the table

    /** Sorts the concealed slots; empty slots go last. Before the deal (handSize 0) all 14. */
    public void sortHand() {
        int end = handSize == 0 ? 14 : handSize;
        for (int i = meldCount * 3 + 1; i < end; i++) {
            short t = hand[i];
            int j = i;
            while (j > meldCount * 3 && (hand[j - 1] == 0 || t != 0 && hand[j - 1] > t)) {
                hand[j] = hand[j - 1];
                j--;
            }
            hand[j] = t;
        }
    }

    /** Sorts the hand and, with slot 13 empty, recomputes its waits. */
    public void updateHandState() {
        sortHand();
        waitCount = hand[13] == 0 && handSize != 14 ? waits(13, waitTiles) : 0;
    }

    public void setStates(int state, int from, int count) {
        for (int i = from; i < from + count && i < 14; i++) {
            handStates[i] = state;
        }
    }

    public void setPhase(int state) {
        setStates(state, 0, 14);
    }

    /** Shows the callout of action v (strings 33+v: chi, pon, kan, riichi, win); 2 marks a kan. */
    public void showCallout(int v) {
        callout = v;
        calloutTimer = 8;
        if (v == 2) {
            chances |= 2;
        }
    }

    /** The discard step, first half: the chosen slot leaves the hand and goes to the table. */
    public void prepare() {
        if (handSize != 14) {
            return;
        }
        int s = discardSlot;
        if (riichiIndex >= 0 || s < meldCount * 3 || s > 13) {
            s = 13;
        }
        short t = hand[s];
        hand[s] = hand[13];
        hand[13] = 0;
        handSize = 13;
        game.pushDiscard(t, seat);
        discarded |= 1L << t;
    }

    /** The discard step, second half: counts the turn; false when the discard completed a riichi. */
    public boolean finishDiscard() {
        discardsMade++;
        chances &= ~3;
        updateHandState();
        boolean riichi = riichiPending && waitCount > 0;
        riichiPending = false;
        if (riichi) {
            riichiIndex = game.discardTotal - 1;
            chances |= 1;
            if (discardsMade == 1 && game.units[0].meldCount + game.units[1].meldCount == 0) {
                chances |= 4;
            }
            showCallout(3);
        }
        return !riichi;
    }

    // ------------------------------------------------------------ winning hands

    /** Non-zero when the 14 slots win: 0 tests the hand as a tsumo, a tile tests a ron on it. */
    public int winningFan(int tile) {
        if (tile == 0) {
            return evaluate(true, 0);
        }
        short keep = hand[13];
        hand[13] = (short) tile;
        int r = evaluate(false, 0);
        hand[13] = keep;
        return r;
    }

    /** Final yaku of the winner before they are listed: tsumo or ron, dora and ura dora. */
    public void scoreWin() {
        if (evaluate(game.winningSeat == game.active, 0) > 0 && riichiIndex >= 0 && best < 13) {
            int i = game.removeTileAt(-1);
            if (i > 0) {
                scores[40] = all[dora(i)];
            }
        }
    }

    private static int dora(int i) {
        if (i < 28) {
            return (i - 1) % 9 == 8 ? i - 8 : i + 1;
        }
        if (i < 32) {
            return i == 31 ? 28 : i + 1;
        }
        return i == 32 ? 34 : i - 1;
    }

    /**
     * Scores the 14 slots into scores[] with the best reading and returns its fan (13 a yakuman),
     * 0 without a yaku. Mode 1 leaves out what comes from play, mode 2 only tests the shape.
     */
    private int evaluate(boolean bySelf, int how) {
        int m = meldCount * 3;
        int n = 0;
        int t;
        tsumo = bySelf;
        mode = how;
        best = 0;
        for (t = 0; t < 42; t++) {
            scores[t] = mode == 2 ? scores[t] : 0;
            if (t < 35) {
                cnt[t] = all[t] = 0;
            }
        }
        for (int i = m; i < 14; i++) {
            if (hand[i] > 0) {
                cnt[hand[i]]++;
                n++;
            }
        }
        if (n != 14 - m) {
            return 0;
        }
        for (int i = 0; i < meldCount; i++) {
            setKinds[i] = meldKinds[i];
            setStarts[i] = hand[i * 3];
            for (int j = 0; j < (meldKinds[i] > 2 ? 4 : 3); j++) {
                all[hand[i * 3] + (meldKinds[i] == 1 ? j : 0)]++;
            }
        }
        n = 0;
        for (t = 1; t < 35; t++) {
            all[t] += cnt[t];
            if (cnt[t] == 2) {
                n++;
            }
        }
        if (m == 0) {
            int k = 0;
            for (int i = 0; i < 13; i++) {
                k += cnt[orphanTiles[i]] > 0 ? 1 : 0;
                n += 100 * cnt[orphanTiles[i]];
            }
            if (k == 13 && n >= 1400) {
                score(2);
            } else if (n % 100 == 7) {
                score(1);
            }
        }
        for (t = 1; t < 35 && (best == 0 || mode != 2); t++) {
            if (cnt[t] >= 2) {
                cnt[t] -= 2;
                pair = t;
                split(1, meldCount);
                cnt[t] += 2;
            }
        }
        return best;
    }

    private void split(int t, int n) {
        while (t < 35 && cnt[t] == 0) {
            t++;
        }
        if (t == 35) {
            score(0);
            return;
        }
        if (n == 4) {
            return;
        }
        if (cnt[t] >= 3) {
            cnt[t] -= 3;
            setKinds[n] = 2;
            setStarts[n] = t;
            split(t, n + 1);
            cnt[t] += 3;
        }
        if (t < 28 && (t - 1) % 9 < 7 && cnt[t + 1] > 0 && cnt[t + 2] > 0) {
            cnt[t]--;
            cnt[t + 1]--;
            cnt[t + 2]--;
            setKinds[n] = 1;
            setStarts[n] = t;
            split(t, n + 1);
            cnt[t]++;
            cnt[t + 1]++;
            cnt[t + 2]++;
        }
    }

    /** Scores one reading: form 0 sets and a pair, 1 seven pairs, 2 thirteen orphans. */
    private void score(int form) {
        if (mode == 2) {
            best = 1;
            return;
        }
        int w = hand[13];
        int seatWind = seat == game.dealerSeat ? 28 : 29;
        Unit other = game.units[1 - seat];
        boolean closed = true;
        for (int i = 0; i < meldCount; i++) {
            closed &= meldKinds[i] == 4;
        }
        int suits = 0;
        int honors = 0;
        int simples = 0;
        int ends = 0;
        boolean green = true;
        boolean red = true;
        for (int t = 1; t < 35; t++) {
            if (all[t] > 0) {
                if (t >= 28) {
                    honors++;
                } else {
                    suits |= 1 << (t - 1) / 9;
                    if (isTerminal(t)) {
                        ends++;
                    } else {
                        simples++;
                    }
                }
                green &= inSet(greenTiles, t);
                red &= inSet(redTiles, t);
            }
        }
        boolean oneSuit = suits == 1 || suits == 2 || suits == 4;
        int open = closed ? 0 : 1;
        // o is where the winning tile sits: -1 the pair, else the set o.
        for (int o = -1; o < 4; o++) {
            if (o < 0 ? form == 0 && pair != w
                    : form != 0 || o < meldCount || setStarts[o] != w && (setKinds[o] != 1 || w < setStarts[o] || w > setStarts[o] + 2)) {
                continue;
            }
            int[] y = yaku;
            int runs = 0;
            int trips = 0;
            int anko = 0;
            int kans = 0;
            int dragons = 0;
            int winds = 0;
            int peiko = 0;
            int yakuhai = 0;
            boolean chanta = form == 0 && isTerminal(pair);
            boolean sameTriplets = false;
            for (int i = 0; i < 42; i++) {
                y[i] = 0;
            }
            for (int s = 0; form == 0 && s < 4; s++) {
                int k = setKinds[s];
                int t = setStarts[s];
                if (k == 1) {
                    runs++;
                    chanta &= isTerminal(t) || isTerminal(t + 2);
                    for (int otherSet = 0; otherSet < s; otherSet++) {
                        peiko += setKinds[otherSet] == 1 && setStarts[otherSet] == t ? 1 : 0;
                    }
                    continue;
                }
                trips++;
                chanta &= isTerminal(t);
                kans += k > 2 ? 1 : 0;
                anko += k == 4 || k == 2 && s >= meldCount && (tsumo || o != s) ? 1 : 0;
                dragons += t >= 32 ? 1 : 0;
                winds += t >= 28 && t < 32 ? 1 : 0;
                yakuhai += (t >= 32 ? 1 : 0) + (t == seatWind ? 1 : 0) + (t == 28 ? 1 : 0);
                int hits = 0;
                for (int i = 9; i <= 18 && t < 10; i += 9) {
                    int otherSet = 0;
                    while (otherSet < 4 && (setKinds[otherSet] == 1 || setStarts[otherSet] != t + i)) {
                        otherSet++;
                    }
                    hits += otherSet < 4 ? 1 : 0;
                }
                sameTriplets |= hits == 2;
            }
            if (mode == 0 && discardsMade == 0 && game.units[0].meldCount + game.units[1].meldCount == 0) {
                y[seat == game.dealerSeat ? 0 : tsumo ? 1 : 2] = tsumo || seat != game.dealerSeat ? 13 : 0;
            }
            // A generated hand counts as drawn, so its triplets are concealed: only the targets of four
            // triplets take the yakuman.
            y[3] = anko == 4 && (mode == 0 || targetYaku == 3 || targetYaku == 4) ? 13 : 0;
            y[4] = kans == 4 ? 13 : 0;
            y[5] = dragons == 3 ? 13 : 0;
            if (closed && form == 0 && oneSuit && honors == 0) {
                int b = hand[13] - (hand[13] - 1) % 9;
                int i = 0;
                while (i < 9 && all[b + i] >= (i == 0 || i == 8 ? 3 : 1)) {
                    i++;
                }
                y[6] = i == 9 ? 13 : 0;
            }
            y[7] = green ? 13 : 0;
            y[8] = suits == 0 ? 13 : 0;
            y[9] = winds == 3 && pair >= 28 && pair < 32 ? 13 : 0;
            y[10] = honors + simples == 0 ? 13 : 0;
            y[11] = winds == 4 ? 13 : 0;
            y[12] = form == 2 ? 13 : 0;
            y[13] = red ? 13 : 0;
            if (form == 1) {
                int i = 20;
                while (i <= 26 && all[i] == 2) {
                    i++;
                }
                y[14] = i == 27 ? 13 : 0;
            }
            int total = 0;
            for (int i = 0; i < 15; i++) {
                total += y[i];
            }
            if (total == 0) {
                y[24] = sameTriplets ? 2 : 0;
                if (oneSuit) {
                    y[honors == 0 ? 15 : 17] = honors == 0 ? 6 - open : 3 - open;
                }
                if (chanta && runs > 0) {
                    y[honors == 0 ? 16 : 25] = (honors == 0 ? 3 : 2) - open;
                }
                if (closed && form == 0 && peiko > 0) {
                    y[peiko >= 2 ? 18 : 31] = peiko >= 2 ? 3 : 1;
                }
                y[19] = dragons == 2 && pair >= 32 ? 2 : 0;
                y[20] = simples == 0 && honors > 0 && ends > 0 ? 2 : 0;
                y[22] = kans == 3 ? 2 : 0;
                y[23] = anko == 3 ? 2 : 0;
                y[26] = form == 0 && trips == 4 ? 2 : 0;
                for (int s = 0; s < 4 && form == 0; s++) {
                    if (setKinds[s] == 1) {
                        int t = setStarts[s];
                        int b = t - (t - 1) % 9;
                        int hits = 0;
                        int line = 0;
                        for (int otherSet = 0; otherSet < 4; otherSet++) {
                            hits |= setKinds[otherSet] == 1 && (setStarts[otherSet] - t) % 9 == 0 && setStarts[otherSet] != t ? 1 << (setStarts[otherSet] - 1) / 9 : 0;
                            line |= setKinds[otherSet] == 1 && setStarts[otherSet] - b >= 0 && setStarts[otherSet] - b < 9 && (setStarts[otherSet] - b) % 3 == 0 ? 1 << (setStarts[otherSet] - b) / 3 : 0;
                        }
                        y[27] = (hits | 1 << (t - 1) / 9) == 7 ? 2 - open : y[27];
                        y[28] = line == 7 ? 2 - open : y[28];
                    }
                }
                y[29] = form == 1 ? 2 : 0;
                if (closed && runs == 4 && pair < 32 && pair != seatWind && pair != 28 && (mode == 1 || o >= 0
                        && (w == setStarts[o] && (w - 1) % 9 < 6 || w == setStarts[o] + 2 && (setStarts[o] - 1) % 9 > 0))) {
                    y[30] = 1;
                }
                y[32] = honors + ends == 0 ? 1 : 0;
                y[41] = yakuhai;
                if (mode == 0) {
                    if (riichiIndex >= 0) {
                        y[(chances & 4) != 0 ? 21 : 33] = (chances & 4) != 0 ? 2 : 1;
                        y[34] = chances & 1;
                    }
                    y[35] = closed && tsumo ? 1 : 0;
                    y[36] = tsumo && (chances & 2) != 0 ? 1 : 0;
                    Unit last = tsumo ? this : other;
                    if (game.wallCount == 0 || last.seat != game.dealerSeat && last.discardsMade == (tsumo ? 29 : 30)) {
                        y[tsumo ? 37 : 38] = 1;
                    }
                }
                for (int i = 15; i < 42; i++) {
                    total += y[i];
                }
                if (total > 0 && mode == 0 && game.doraIndicator > 0) {
                    y[39] = all[dora(game.doraIndicator)];
                    total += y[39];
                }
            }
            if (total > best) {
                best = total;
                for (int i = 0; i < 42; i++) {
                    scores[i] = y[i];
                }
            }
        }
    }

    /** Counts into out the tiles that complete the hand with slot skip taken out. */
    private int waits(int skip, short[] out) {
        short keep = hand[skip];
        short last = hand[13];
        int n = 0;
        hand[skip] = last;
        for (int t = 1; t < 35; t++) {
            hand[13] = (short) t;
            if (evaluate(true, 2) > 0) {
                out[n++] = (short) t;
            }
        }
        hand[13] = last;
        hand[skip] = keep;
        return n;
    }

    // ------------------------------------------------------------ riichi and self kan

    /** Riichi is allowed: closed hand held with 14 tiles, a discard leaves it ready, turns left. */
    public boolean canRiichi() {
        for (int i = 0; i < meldCount; i++) {
            if (meldKinds[i] != 4) {
                return false;
            }
        }
        return riichiIndex < 0 && handSize == 14 && discardsMade < 29 && game.wallCount > 0 && findTile(true) != -1;
    }

    /** A tile whose discard leaves the hand ready (the drawn slot 13 only with all), or -1. */
    public int findTile(boolean all) {
        for (int s = meldCount * 3; s < (all ? 14 : 13); s++) {
            if (waits(s, swapWaitTiles) > 0) {
                return hand[s];
            }
        }
        return -1;
    }

    /** Lists the possible kans of the 14 tiles in tiles[], returns their number. */
    public int listKans() {
        tileCount = 0;
        for (int t = 1; t < 35 && handSize == 14; t++) {
            int n = 0;
            for (int i = meldCount * 3; i < 14; i++) {
                n += hand[i] == t ? 1 : 0;
            }
            for (int i = 0; i < meldCount && n > 0; i++) {
                n += meldKinds[i] == 2 && hand[i * 3] == t ? 3 : 0;
            }
            if (n == 4 && tileCount < 4) {
                tiles[tileCount++] = (short) t;
            }
        }
        return tileCount;
    }

    /** Declares the kan of tile t: a closed kan, or a pon raised to a kan. */
    public void declareKan(short t) {
        for (int i = 0; i < meldCount; i++) {
            if (meldKinds[i] == 2 && hand[i * 3] == t) {
                meldKinds[i] = 3;
                remove(t, 1, 13);
                handSize = 13;
                return;
            }
        }
        meld(4, t, 0);
        handSize = 13;
    }

    public void setCursor(int i) {
        selectedIndex = i;
    }

    /** Chi of the last discard (hand[13]) as the run starting at r. */
    public void declareChi(short r) {
        meld(1, r, hand[13]);
        handSize = 14;
    }

    /**
     * Lays out a new meld in front: its tiles leave the concealed slots, except claimed (the
     * discard in slot 13, 0 for a closed kan).
     */
    private void meld(int kind, int first, int claimed) {
        int m = meldCount * 3;
        if (claimed != 0) {
            hand[13] = 0;
        }
        for (int j = 0; j < (kind > 2 ? 4 : 3); j++) {
            int t = first + (kind == 1 ? j : 0);
            if (t == claimed) {
                claimed = -1;
            } else {
                remove(t, 1, claimed == 0 ? 13 : 12);
            }
        }
        for (int i = 13; i >= m + 3; i--) {
            hand[i] = hand[i - 3];
        }
        for (int j = 0; j < 3; j++) {
            hand[m + j] = (short) (first + (kind == 1 ? j : 0));
        }
        meldKinds[meldCount++] = (byte) kind;
        game.units[0].chances &= ~1;
        game.units[1].chances &= ~1;
        showCallout(kind == 1 ? 0 : kind == 2 ? 1 : 2);
        sortHand();
    }

    /** Takes n copies of t out of the concealed slots up to last, closing the gaps. */
    private void remove(int t, int n, int last) {
        for (int i = last; i >= meldCount * 3 && n > 0; i--) {
            if (hand[i] == t) {
                for (int j = i; j < 13; j++) {
                    hand[j] = hand[j + 1];
                }
                hand[13] = 0;
                n--;
            }
        }
    }

    // ------------------------------------------------------------ claims

    /** The claims the other seat's discard t allows this seat, into actionMask. */
    public void findClaims(short t) {
        int n = 0;
        actionMask = 0;
        tileCount = 0;
        offered = t;
        for (int i = meldCount * 3; i < 13; i++) {
            n += hand[i] == t ? 1 : 0;
        }
        if ((effectFlags & 1) == 0 && riichiIndex < 0 && game.wallCount > 0) {
            actionMask = n >= 3 ? 6 : n == 2 ? 2 : 0;
            for (int r = t - 2; r <= t && t < 28; r++) {
                if (r >= t - (t - 1) % 9 && (r - 1) % 9 < 7 && has(r, t) && has(r + 1, t) && has(r + 2, t)) {
                    tiles[tileCount++] = (short) r;
                    actionMask |= 1;
                }
            }
        }
        boolean furiten = locked;
        for (int i = 0; i < waitCount; i++) {
            furiten |= (discarded & 1L << waitTiles[i]) != 0;
        }
        if ((effectFlags & 2) == 0 && !furiten && winningFan(t) != 0) {
            actionMask |= 8;
            // Furiten if this ron is passed: until the next draw, in riichi for good.
            locked = true;
            if (riichiIndex >= 0) {
                discarded |= 1L << t;
            }
        }
    }

    /** Tile t is the claimed one, or held among the concealed tiles. */
    private boolean has(int t, int claimed) {
        for (int i = meldCount * 3; i < 13 && t != claimed; i++) {
            if (hand[i] == t) {
                return true;
            }
        }
        return t == claimed;
    }

    /** The computer's answer: ron when it can, calls only for a yakuhai. */
    public void chooseClaim() {
        int t = offered;
        boolean yakuhai = false;
        for (int i = 0; i < meldCount; i++) {
            yakuhai |= meldKinds[i] > 1 && isYakuhai(hand[i * 3]);
        }
        claimFlags = 0;
        if ((actionMask & 8) != 0) {
            claimFlags = 8;
        } else if ((actionMask & 2) != 0 && (yakuhai || isYakuhai(t))) {
            claimFlags = (actionMask & 4) != 0 && yakuhai ? 4 : 2;
        } else if ((actionMask & 1) != 0 && yakuhai) {
            claimFlags = 1;
        }
    }

    private boolean isYakuhai(int t) {
        return t >= 32 || t == 28 || t == (seat == game.dealerSeat ? 28 : 29);
    }

    /**
     * Carries out claimFlags on the discard in slot 13: 0 pon (or the computer's chi), 1 the
     * player's chi choice, 2 pass, 3 open kan, 4 ron.
     */
    public int applyClaim() {
        short t = hand[13];
        switch (claimFlags) {
        case 8:
            game.winningSeat = seat;
            showCallout(4);
            return 4;
        case 4:
            meld(3, t, t);
            return 3;
        case 2:
            meld(2, t, t);
            return 0;
        case 1:
            selectedIndex = 0;
            if (!isComputer) {
                return 1;
            }
            declareChi(tiles[0]);
            return 0;
        default:
            hand[13] = 0;
            return 2;
        }
    }

    // ------------------------------------------------------------ the computer

    /** The computer's discard, and its riichi when the hand is ready. */
    public void chooseDiscard() {
        int bestSlot = 13;
        int bestValue = -99999;
        Unit other = game.units[1 - seat];
        for (int s = meldCount * 3; s < 14 && riichiIndex < 0; s++) {
            int t = hand[s];
            int v = waits(s, swapWaitTiles) * 100;
            for (int i = meldCount * 3; i < 14 && v == 0; i++) {
                int d = hand[i] - t;
                v -= i == s ? 0 : d == 0 ? 4 : t >= 28 || (hand[i] - 1) / 9 != (t - 1) / 9 ? 0 : d == 1 || d == -1 ? 3
                        : d == 2 || d == -2 ? 1 : 0;
            }
            if (other.riichiIndex >= 0 && (other.discarded & 1L << t) == 0) {
                v -= 300;
            }
            if (v > bestValue) {
                bestValue = v;
                bestSlot = s;
            }
        }
        discardSlot = bestSlot;
        riichiPending = bestValue > 0 && canRiichi();
    }

    /** Whether the computer considers an item this turn. */
    public boolean canAct() {
        return effectCount <= game.opponentIndex / 2 && game.randomInt(4) == 0;
    }

    /** The item the computer uses, from its stock, or -1. */
    public int pickItem(boolean act) {
        int i = -1;
        if (act) {
            if (game.dealerSeat == seat && discardsMade == 0 && meldCount == 0) {
                i = 7;
            } else if (game.units[1 - seat].riichiIndex >= 0) {
                i = 5;
            } else if (findTile(true) != -1) {
                i = riichiIndex >= 0 ? (discardsMade >= 20 ? 4 : 8) : 6;
            } else {
                i = 3;
            }
            if (itemCounts[i] <= 0 || effects[i] != 0) {
                return -1;
            }
            itemCounts[i]--;
        }
        return i;
    }

    /** The slot the computer's tile swap replaces; swapWaitTiles gets the tiles that complete it. */
    public int randomSlot() {
        int m = meldCount * 3;
        int r = game.randomInt(14 - m);
        for (int i = 0; i < 14 - m; i++) {
            int s = m + (r + i) % (14 - m);
            swapWaitCount = waits(s, swapWaitTiles);
            if (swapWaitCount > 0) {
                return s;
            }
        }
        return m + r;
    }

    // ------------------------------------------------------------ drawing

    private int slotX(int k, int w) {
        int col = k < sizes[0] ? k : k - sizes[0];
        int x = handOrigins[seat * 2] + col * w + (k == 13 ? 2 : 0);
        return seat == 0 ? x : 128 - w - x;
    }

    private int slotY(int k) {
        int row = k < sizes[0] ? 0 : 1;
        return seat == 0 ? handOrigins[1] + row * rowOffsetsA[1] : handOrigins[3] - row * rowOffsetsB[1];
    }

    /** The hand, melds lying face up, and the cursor the canvas asks for. */
    public void paint(Graphics g) {
        int w = game.tileImages[1].getWidth() / 9;
        boolean cursor = game.cursorSeat == seat && game.cursorStyle != 0;
        int option = tiles[selectedIndex % 4];
        for (int j = 0; j < 14; j++) {
            int k = seat == 0 ? j : 13 - j;
            if (k >= handSize || hand[k] == 0) {
                continue;
            }
            boolean marked = false;
            if (cursor) {
                switch (game.cursorStyle) {
                case 1:
                    marked = k == game.choices[0];
                    break;
                case 4:
                    marked = hand[k] == option;
                    break;
                case 2:
                    marked = k == 13 || k >= meldCount * 3 && hand[k] - option >= 0 && hand[k] - option < 3;
                    break;
                }
            }
            int x = slotX(k, w);
            int y = slotY(k) + (marked ? yOffsets[seat * 2 + 1] : 0);
            if (k < meldCount * 3) {
                game.drawTile(g, x, y, hand[k], 2, meldKinds[k / 3] == 4 && k % 3 != 1 ? 2 : 1);
            } else {
                game.drawTile(g, x, y, hand[k], seat, handStates[k]);
            }
            if (marked) {
                g.setClip(0, 0, 128, 128);
                g.setColor(MahjongCanvas.palette[1]);
                g.drawRect(x, y, w - 1, rowOffsetsA[1] - 1);
            }
        }
    }

    /** The callout of the last action (chi, pon, kan, riichi, win) over the seat's hand. */
    public void paintOverlay(Graphics g) {
        if (calloutTimer > 0 && callout >= 0) {
            calloutTimer--;
            String s = game.getString(33 + callout);
            int w = MahjongCanvas.measureText(s) + 8;
            int h = MahjongCanvas.fontHeight + 4;
            int x = MahjongCanvas.messageLayout[seat * 2] - w / 2;
            int y = MahjongCanvas.messageLayout[seat * 2 + 1] - h / 2;
            g.setClip(0, 0, 128, 128);
            g.setColor(0);
            g.fillRect(x, y, w, h);
            g.setColor(MahjongCanvas.palette[1]);
            g.drawRect(x, y, w - 1, h - 1);
            MahjongCanvas.drawText(g, s, x + 4, y + 2, 0x1FFFFFF);
        }
    }

    /** Name, score and seat wind beside the seat's discard row. */
    public void paintInfo(Graphics g) {
        int y = cornerTable[seat * 4 + 1];
        String s = (mark == 1 ? game.getString(3) : game.getString(24 + mark)) + " " + score;
        g.setClip(0, 0, 128, 128);
        MahjongCanvas.drawText(g, s, 2, y + 4, 0x1FFFFFF);
        game.drawTile(g, 114, y, seat == game.dealerSeat ? 28 : 29, 2, 1);
    }
}
