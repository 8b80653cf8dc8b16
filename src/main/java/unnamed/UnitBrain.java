/*
 * Drives one unit's behaviour as a timed state machine keyed by the state constants. Call reset()
 * before the first use. After that, update() runs once per game tick and acts only when at least
 * DELAY ticks have passed since the last check. Each state handler reacts to a pending unit event,
 * a target or an elapsed timer, then calls setState. setState stops the unit's current action and
 * sets up the next one through LevelSetup. Timers compare nextTime, stateStart and delay against
 * world.tickCount, and random choices come from StorageUtil.nextRandom.
 */
package unnamed;

public final class UnitBrain {

	/** The state before the last state change. */
	public int prevState;

	public int state;
	/**
	 * Tick of the last processed update(). It is -1 after reset(), so the first call after reset
	 * passes the DELAY check once tickCount has reached 249.
	 */
	public long lastCheck;

	/**
	 * MinFollow and MaxFollow bound the scheduleAfter wait for the alert, chase, flee, idle and
	 * search states. MinPause and MaxPause bound it for the attack and rest states.
	 */
	public int MinFollow;
	public int MaxFollow;
	public int MinPause;
	public int MaxPause;
	/**
	 * Consumed by handlePending, which clears it on every call whether or not a state change
	 * followed.
	 */
	public boolean pendingEvent;
	public int range;
	/** The health one hit of this unit takes. */
	public int bonus;
	/** Set while the player has this unit spotted. */
	public boolean locked;

	public int idleMin;
	public int idleMax;
	public GameScreen world;
	public long stateStart;

	public static final int STATE_FLEE = 5;
	public static final int STATE_HIDE = 10;
	private static final int STATE_SEARCH = 9;
	public static final int STATE_ATTACK = 4;
	public static final int STATE_CHASE = 3;
	private static final int STATE_ALERT = 2;

	private static final int STATE_REST = 7;
	public static final int STATE_IDLE = 6;

	public static final int STATE_WAIT = 8;

	private static final int STATE_NONE = 0;

	/**
	 * Minimum number of ticks between two processed update() calls.
	 */
	private static final int DELAY = 250;

	private static final long ALERT_DURATION_MS = 4000L;

	private static final int LOCK_ROLL = 2;

	protected static final int FACE_RIGHT = 1;
	private static final int FACE_LEFT = 2;
	public int repeatCount;
	/**
	 * Weights for chooseAction: restWeight feeds the idle odds, waitWeight the attack odds and
	 * fleeWeight the flee odds.
	 */
	public int restWeight;
	public int waitWeight;
	public int fleeWeight;
	public int nextTime;

	public int stepCount;
	public int counter;
	/**
	 * Read by the flee, wait and hide handlers, then cleared at the end of every processed
	 * update(), so one setting affects exactly one step.
	 */
	public boolean triggered;
	/**
	 * Countdown for the flee, wait and hide states, decremented once per triggered step.
	 */
	public int delay;
	public boolean halted;
	public int unitIndex;

	/**
	 * @param screen
	 *            The screen holding the units.
	 * @param i
	 *            Index of the controlled unit.
	 */
	public UnitBrain(GameScreen screen, int i) {
		this.world = screen;
		this.unitIndex = i;
	}

	/**
	 * repeatCount counts consecutive calls with the same state. For example, entering attack twice
	 * in a row leaves it at 2, which chooseAction uses to block repeats. stateStart changes only
	 * when the state really changes.
	 */
	public final void setState(int i) {
		Unit unit = world.units[unitIndex];
		unit.stopAction();
		if (i == state) {
			repeatCount++;
		} else {
			repeatCount = 1;
		}
		switch (i) {
		case STATE_NONE:
			LevelSetup.setMode(unit, 0);
			LevelSetup.setEnabled(unit, 0);
			break;
		case 1:
			LevelSetup.setMode(unit, 0);
			unit.setAction(1, 4);
			break;
		case STATE_ALERT:
			LevelSetup.setMode(unit, 0);
			scheduleAfter(MinFollow, MaxFollow);
			unit.setAction(LevelSetup.computeAim(unit, null), 1);
			break;
		case STATE_CHASE:
			scheduleAfter(MinFollow, MaxFollow);
			randomizeDirection();
			unit.setAction(LevelSetup.computeAim(unit, null), 2);
			break;
		case STATE_ATTACK:
			LevelSetup.setMode(unit, 0);
			scheduleAfter(MinPause, MaxPause);
			unit.setAction(LevelSetup.computeAim(unit, null), 0);
			break;
		case STATE_FLEE:
			LevelSetup.setMode(unit, 0);
			setIdleDelay();
			scheduleAfter(MinFollow, MaxFollow);
			unit.setAction(LevelSetup.computeAim(unit, null), 1);
			break;
		case STATE_IDLE:
			scheduleAfter(MinFollow, MaxFollow);
			randomizeDirection();
			unit.setAction(LevelSetup.computeAim(unit, null), 3);
			break;
		case STATE_REST:
			LevelSetup.setMode(unit, 0);
			scheduleAfter(MinPause, MaxPause);
			unit.setAction(LevelSetup.computeAim(unit, null), 0);
			break;
		case STATE_WAIT:
			LevelSetup.setMode(unit, 0);
			// Wait and hide count down delay, set to idleMax (5 after reset), instead of
			// scheduling nextTime.
			delay = idleMax;
			unit.setAction(LevelSetup.computeAim(unit, null), 1);
			break;
		case STATE_SEARCH:
			scheduleAfter(MinFollow, MaxFollow);
			randomizeDirection();
			unit.setAction(LevelSetup.computeAim(unit, null), 3);
			break;
		case STATE_HIDE:
			LevelSetup.setMode(unit, 0);
			delay = idleMax;
			unit.setAction(LevelSetup.computeAim(unit, null), 1);
			break;
		default:
			break;
		}
		prevState = state;
		state = i;
		if (prevState != state) {
			stateStart = world.tickCount;
		}
	}

	/**
	 * Restore the default settings.
	 */
	public final void reset() {
		state = STATE_NONE;
		prevState = 0;
		stateStart = -1L;
		lastCheck = -1L;
		stepCount = 0;
		pendingEvent = false;
		range = 1024;
		counter = 0;
		delay = 0;
		triggered = false;
		nextTime = -1;
		repeatCount = 0;
		restWeight = 0;
		waitWeight = 1;
		fleeWeight = 0;
		MinFollow = 1000;
		MaxFollow = 5000;
		MinPause = 1000;
		MaxPause = 5000;
		idleMin = 1;
		idleMax = 5;
		halted = false;
		locked = false;
	}

	public final void commit() {
		world.checkSpecialName(Constants.brainSignal);

		System.currentTimeMillis();
	}

	/**
	 * Returns false without touching the state while LevelSetup.dirty is false. Otherwise it picks
	 * attack, flee or idle by weight, skipping the roll entirely when every weight is zero.
	 */
	private boolean chooseAction() {
	        boolean changed = false;
	        int attackOdds = waitWeight;
	        int fleeOdds = fleeWeight;
	        int idleOdds = restWeight;
			if (!LevelSetup.dirty) {
				return changed;
			}
	        // Do not repeat a state too often in a row.
	        switch (state) {
	            case STATE_ATTACK:
	                if (repeatCount >= 1) {
	                	attackOdds = 0;
	                }
	                break;
	            case STATE_FLEE:
	                if (repeatCount >= 3) {
	                	fleeOdds = 0;
	                }
	                break;
	            case STATE_IDLE:
	                if (repeatCount >= 1) {
	                	idleOdds = 0;
	                }
	                break;
	            default:
	                break;
	        }
	        int totalWeight = attackOdds + fleeOdds + idleOdds;
	        if (totalWeight > 0) {
	            int roll = StorageUtil.nextRandom(totalWeight);
	            // The top attackOdds values of the roll pick attack and the next fleeOdds pick flee;
	            // example: weights 1, 2, 3 give a total of 6, rolls 5 attack, 3 to 4 flee, 0 to 2
	            // idle.
	            if (roll >= totalWeight - attackOdds) {
	                setState(STATE_ATTACK);
	                changed = true;
	            } else if (roll >= totalWeight - attackOdds - fleeOdds) {
	                setState(STATE_FLEE);
	                changed = true;
	            } else {
	                setState(STATE_IDLE);
	                changed = true;
	            }
	        }
	        return changed;
    }

	/**
	 * Maps unit.stateCode 2, 3 and 4 to the rest, wait and search states. Any other code drops the
	 * event.
	 */
	private boolean handlePending() {
		boolean handled = false;
		Unit unit = world.units[unitIndex];

		if (pendingEvent) {
			switch (unit.stateCode) {
			case 2:
				setState(STATE_REST);
				handled = true;
				break;
			case 3:
				setState(STATE_WAIT);
				handled = true;
				break;
			case 4:
				setState(STATE_SEARCH);
				handled = true;
				break;
			default:
				break;
			}
		}
		pendingEvent = false;
		return handled;
	}

	private boolean checkTarget() {
		boolean chasing = false;
		Unit unit = world.units[unitIndex];
		if (unit.target != -1) {
			setState(STATE_CHASE);
			chasing = true;
		}
		return chasing;
	}

	/**
	 * Sets nextTime to the current tick plus minWait plus a random offset from nextRandom(maxWait
	 * - minWait). With the defaults this is tickCount + 1000 + nextRandom(4000).
	 */
	private void scheduleAfter(int minWait, int maxWait) {
		int diff = maxWait - minWait;
		int dice = minWait + StorageUtil.nextRandom(diff);
		nextTime = world.tickCount + dice;
	}

	private void setIdleDelay() {
		int diff = idleMin - idleMax;
		int dice = idleMin + StorageUtil.nextRandom(diff);
		delay = dice;
	}

	/**
	 * A positive roll means FACE_RIGHT and zero means FACE_LEFT. Only a facing that differs from
	 * unit.direction is passed to setMode and moves the waypoint target.
	 */
	private void randomizeDirection() {
		Unit unit = world.units[unitIndex];
		int dir = unit.direction;
		int result = StorageUtil.nextRandom(LOCK_ROLL);
		if (result > 0) {
			result = FACE_RIGHT;
		} else {
			result = FACE_LEFT;
		}
		if (result != dir) {
			LevelSetup.setMode(unit, result);
			advanceDirection();
		}
	}

	/**
	 * With no waypoints the target is cleared to -1, and a target outside 0..waypointCount-1 is
	 * left unchanged. Stepping left adds waypointCount before the modulo so the result stays
	 * non-negative: with 4 waypoints and target 0, it gives (0 + 4 - 1) % 4 = 3.
	 */
	private void advanceDirection() {
		Unit unit = world.units[unitIndex];
		if (unit.waypointCount <= 0) {
			LevelSetup.setTarget(unit, -1);
		} else {
			int target = LevelSetup.getTarget(unit);
			if (target < 0 || unit.waypointCount <= target) {
				return;
			}
			switch (unit.direction) {
			case FACE_RIGHT:
				LevelSetup.setTarget(unit, (target + 1) % unit.waypointCount);
				return;
			case FACE_LEFT:
				LevelSetup.setTarget(unit, (target + unit.waypointCount - 1) % unit.waypointCount);
				return;
			default:
				return;
			}
		}

	}

	private void checkNearby() {
		Unit unit = world.units[unitIndex];
		int[] marker = LevelSetup.getWaypoint(unit, LevelSetup.getTarget(unit));
		// Does nothing unless unit flag 5 is set and the current target has a waypoint. For
		// example, angle 90 and marker[1] 95 count as nearby.
		if (unit.flags[5] == 0) {
			return;
		}
		if (marker == null) {
			return;
		}
		// Move on once the waypoint is within 10 degrees.
		boolean nearby = marker[1] < unit.angle + 10 && marker[1] > unit.angle - 10;
		if (nearby) {
			advanceDirection();
		}
	}

	private void checkTimeout() {
		int time = world.tickCount;
		// Falls back to STATE_NONE once tickCount has moved more than ALERT_DURATION_MS past
		// stateStart.
		if (time - stateStart > ALERT_DURATION_MS) {
			setState(STATE_NONE);
		}
	}

	private void updateAlert() {
		if (handlePending()) {
			return;
		} else if (checkTarget())
			return;
	}

	private void updateChase() {
		if (handlePending()) {
			return;
		}
		if (chooseAction()) {
			return;
		}
		int time = world.tickCount;
		if (time >= nextTime) {
			scheduleAfter(MinFollow, MaxFollow);
			randomizeDirection();
		}
		checkNearby();
	}

	private void updateAttack() {
		if (handlePending()) {
			return;
		}
		int time = world.tickCount;
		if (time >= nextTime && chooseAction()) {
			return;
		}
	}

	private void updateFlee(boolean fleeing) {
		if (handlePending()) {
			return;
		}
		Unit unit = world.units[unitIndex];
		if (fleeing) {
			// Only a triggered step fires and counts delay down, so without triggers the unit
			// stays in flee until a pending event arrives.
			LevelSetup.fire(unit);
			delay--;
		}
		if (delay <= 0 && chooseAction()) {
			return;
		}
	}

	private void updateIdle() {
		if (handlePending()) {
			return;
		}
		int time = world.tickCount;
		if (time >= nextTime && chooseAction()) {
			return;
		}
		checkNearby();
	}

	/**
	 * Rest ignores pending events and targets. It moves to hide as soon as its scheduled time is
	 * reached.
	 */
	private void updateRest() {
		int time = world.tickCount;
		if (time >= nextTime) {
			setState(STATE_HIDE);
		}
	}

	private void updateWait(boolean flag) {
		Unit unit = world.units[unitIndex];

		if (flag) {
			LevelSetup.fire(unit);
			delay--;
		}
		if (delay <= 0) {
			setState(STATE_IDLE);
			return;
		}
	}

	private void updateSearch() {
		if (handlePending()) {
			return;
		}
		int time = world.tickCount;
		if (time >= nextTime) {
			setState(STATE_HIDE);
		} else {
			checkNearby();
		}
	}

	private void updateHide(boolean timed_out) {
		Unit unit = world.units[unitIndex];

		// Hide fires before checking the pending event, unlike flee, so a triggered step always
		// fires here.
		if (timed_out) {
			LevelSetup.fire(unit);
			delay--;
		}
		if (!handlePending()) {
			if (delay <= 0 && chooseAction()) {
				return;
			}
		}
	}

	public final void update() {
		// The difference is cast to int before the DELAY comparison. oldstate is captured first so
		// that a change made by any handler refreshes stateStart.
		int time = (int) (world.tickCount - lastCheck);
		int oldstate = state;
		if (time < DELAY) {
			return;
		}
		lastCheck = world.tickCount;
		switch (state) {
		case 1:
			checkTimeout();
			break;
		case STATE_ALERT:
			updateAlert();
			break;
		case STATE_CHASE:
			updateChase();
			break;
		case STATE_ATTACK:
			updateAttack();
			break;
		case STATE_FLEE:
			updateFlee(triggered);
			break;
		case STATE_IDLE:
			updateIdle();
			break;
		case STATE_REST:
			updateRest();
			break;
		case STATE_WAIT:
			updateWait(triggered);
			break;
		case STATE_SEARCH:
			updateSearch();
			break;
		case STATE_HIDE:
			updateHide(triggered);
			break;
		default:
			break;
		}
		triggered = false;
		if (oldstate != state) {
			stateStart = world.tickCount;
		}
	}

	public final void reactToShot(boolean includeUnit) {
		// When includeUnit is true, the controlled unit is also passed to LevelSetup.processTurn
		// after the world is marked.
		LevelSetup.markDirty(world);
		if (includeUnit) {
			LevelSetup.processTurn(world.units[unitIndex]);
		}
	}
}
