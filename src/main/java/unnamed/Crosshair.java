/*
 * Moves an aiming point over the playfield and resolves shots against units. The point has two
 * positions: the rest point m_nCenterX/m_nCenterY, which the move methods shift, and the drawn
 * position m_nX/m_nY, which updateAim sways around that rest point or applyRecoil kicks upward for
 * 400 ticks after a shot. fire hit-tests the drawn position against a unit's tile, while
 * checkHover tests the rest point to pick the player's target. enter sizes the point from the
 * image for the player's state, and paint draws the scope only in state 4.
 */
package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Crosshair
{

    public Crosshair(GameScreen owner)
    {
        m_pGame = owner;
    }

    public final void updateAim()
    {
        int angle = 0;
        int angle2 = 0;
        int thickness[] = new int[2];
        GameState newplayer = m_pGame.activePlayer();


        // A player without an armed weapon keeps the point where it is.
        if (!newplayer.m_fActive)
        {
            return;
        }

        // During recoil the sway is skipped, so the upward kick set by applyRecoil is not
        // overwritten.
        if (applyRecoil())
        {
            return;
        }


        // sway along two sine cycles of different length
        angle = m_pGame.tickCount % 3000;
        angle2 = m_pGame.tickCount % 3500;

        newplayer.computeOffset(thickness);
        // 360*angle/3000 turns the cycle position into degrees, e.g. tickCount 4500 gives angle
        // 1500 and 180 degrees; the product with the amplitude is shifted right by 10, dividing it
        // by 1024.
        m_nX = m_nCenterX + (thickness[0] * GameScreen.sineFixed(360 * angle / 3000) >> 10);

        // Clamped so the whole image of width m_iWidth stays between 0 and leftEdge.
        if (m_nX < m_iWidth / 2)
        {
            m_nX = m_iWidth / 2;
        }

        if (m_nX > GameScreen.leftEdge - m_iWidth / 2)
        {
            m_nX = GameScreen.leftEdge - m_iWidth / 2;
        }

        // The vertical cycle lasts 3500 ticks against 3000 horizontally, so the two axes drift out
        // of phase and the point traces a changing curve.
        m_nY = m_nCenterY + (thickness[1] * GameScreen.sineFixed(360 * angle2 / 3500) >> 10);

        if (m_nY < m_iHeight / 2)
        {
            m_nY = m_iHeight / 2;
        }

        if (m_nY > m_pGame.statusBarY() - m_iHeight / 2)
        {
            m_nY = m_pGame.statusBarY() - m_iHeight / 2;
        }

    }

    /**
     * Returns true while the last shot is at most 400 ticks old and lifts m_nY above the rest
     * point along half a sine wave: elapsed 0 to 400 maps to 0 to 180 degrees, so the lift peaks
     * at 200 ticks and is back to zero at 400. m_nX is left untouched.
     */
    public final boolean applyRecoil()
    {
        int i = 0;
        GameState newplayer = m_pGame.activePlayer();



        if ((i = m_pGame.tickCount - m_TriggerTick) > 400)
        {
            return false;
        }

        // The lift height is the weapon's range, which shrinks as upgrades[4] grows.
        int range = newplayer.getRange();
        m_nY = m_nCenterY - (range * GameScreen.sineFixed(i * 180 / 400) >> 10);
        return true;
    }

    /**
     * Resolves one shot at units[unitIndex] and returns whether it hit; feedback chooses whether
     * vibration and sound are played.
     */
    public final boolean fire(int unitIndex, boolean feedback)
    {
        boolean fHit = false;
        GameState newplayer = m_pGame.activePlayer();
        Unit enemy = m_pGame.units[unitIndex];
        UnitBrain enemyAI = enemy.brain;

        int offsetTickDuration = 0;
        int offsetTickCount = 0;

        int nVibrate = 0;
        int nSoundIndex = -1;



        // Weapon types 1 and 3 share timing and vibration and differ only in sound; other types
        // get no feedback.
        switch (weaponType)
        {
        case 1:
            offsetTickDuration = 12000;
            offsetTickCount = 3;
            nVibrate = 1;
            nSoundIndex = 1;
            break;
        case 3:
            offsetTickDuration = 12000;
            offsetTickCount = 3;
            nVibrate = 1;
            nSoundIndex = 2;
            break;
        default:
            break;
        }

        if (feedback)
        {
            if (nVibrate != 0)
            {
                GameMIDletSMITH.soundManager.vibrate(500);
            }

            if (nSoundIndex != -1)
            {
                GameMIDletSMITH.playSound(nSoundIndex, 0);
            }

        }

        // A unit whose actionAge has reached offsetTickDuration is not hit-tested and the shot
        // counts as a miss; types other than 1 and 3 leave the duration at 0, so their shots reach
        // the test only with a negative actionAge.
        if (enemy.actionAge < offsetTickDuration)
        {
            // rollresult grows with actionAge from 0 to offsetTickCount-1, e.g. 3*6000/12000 = 1
            // pixel added downward.
            int rollresult = offsetTickCount * enemy.actionAge / offsetTickDuration;
            int offsetX = 0 * enemy.actionAge / offsetTickDuration;
            // By operator precedence this is 10 + (-5*u/40000), falling from 10 to 5 as
            // upgrades[4] goes from 0 to 40000.
            int offsetY = 10 + -5 * newplayer.upgrades[4] / 40000;
            int range = newplayer.getRange();

            // With the display disabled the shot lands exactly on the crosshair.
            if (!m_pGame.displayEnabled)
            {
                offsetX = offsetY = rollresult = 0;
            }

            int hittestX = m_nX + offsetX;
            // The lift scales with range: offsetY 10 and range 35 give 350/100 = 3, so the test
            // point is 3 pixels above m_nY plus rollresult.
            int hittestY = m_nY - offsetY * range / 100 + rollresult;
            int maxX = 0;
            int maxY = 0;
            int minX = 0;
            int minY = 0;
            ScrollTile sprite = null;

            sprite = enemy.tile;
            minX = sprite.x;
            minY = sprite.y;
            maxX = minX + sprite.width;
            maxY = minY + sprite.height;

            // Edges are inclusive, so a point exactly on maxX or maxY still hits.
            fHit = (hittestX >= minX) && (hittestX <= maxX) && (hittestY >= minY) && (hittestY <= maxY);

            // Units whose brain is in state 0 or 1 cannot be hit even with the point inside.
            if ((enemyAI.state == 1) || (enemyAI.state == 0))
            {
                fHit = false;
            }

            if (fHit)
            {
                newplayer.m_iMisses = 0;
                // stepCount acts as remaining hit points and is floored at 0, e.g. 3 with damage 5
                // becomes 0.
                enemyAI.stepCount = Math.max(0, enemyAI.stepCount - newplayer.m_iDamage);

                if (enemyAI.stepCount <= 0)
                {
                    // A unit with stateCode 1 raises LevelSetup.total instead of counting as a
                    // kill.
                    if (enemy.stateCode == 1)
                    {
                        LevelSetup.total++;
                    }
                    else
                    {
                        LevelSetup.pendingCount--;
                        newplayer.kills++;
                        newplayer.escapes++;
                        

                        // The message table holds two equal halves; compact players read the
                        // second half by offsetting the index by half the length.
                        int messageIndex = StorageUtil.nextRandom(Constants.KILL_MESSAGES.length / 2);
                        if(newplayer.compact){
                            messageIndex += (Constants.KILL_MESSAGES.length / 2);
                        }
                        m_pGame.addMessage(Constants.KILL_MESSAGES[messageIndex], true, true, false);
                    }

                    GameScreen.pauseStart = m_pGame.tickCount;
                }

                // bonus stops at 270; upgrades[0] receives whatever is not spent on upgrades 1 to
                // 4 out of a pool from 40000 to 160000, e.g. bonus 135 gives 40000 +
                // 135*120000/270 = 100000.
                if (m_pGame.bonus < 270)
                {
                    m_pGame.bonus++;
                    newplayer.upgrades[0] = 40000 + m_pGame.bonus * 120000 / 270;
                    newplayer.upgrades[0] -= newplayer.upgrades[1] + newplayer.upgrades[2] + newplayer.upgrades[3] + newplayer.upgrades[4];

                    m_pGame.saveTimers(false);
                }

                // Progress is saved on every hit, even once bonus is capped.
                m_pGame.saveProgress(false);
            }
            else
            {
                newplayer.m_iMisses++;
                m_pGame.checkSpecialName(Constants.MISS_MESSAGE);
            }
        }
        else
        {
            newplayer.m_iMisses++;
            m_pGame.checkSpecialName(Constants.MISS_MESSAGE);
        }


        // Recorded for hits and misses alike, so applyRecoil kicks after any shot.
        m_TriggerTick = m_pGame.tickCount;
        return fHit;
    }

    public final void Reset()
    {
        // With -1 the elapsed time in applyRecoil is tickCount+1, so no recoil runs once tickCount
        // is past 399.
        m_TriggerTick = -1;
        m_nX = m_nCenterX = GameScreen.sideWidth / 2;
        m_nY = m_nCenterY = GameScreen.hudTop / 2;
        active = false;
        m_fHover = false;

    }

    /**
     * Writes the crosshair image rectangle as [0] = top-left and [1] = bottom-right, each {x, y};
     * bounds must be at least 2 by 2.
     */
    public final void getBounds(int bounds[][])
    {
        bounds[0][0] = m_nX - m_iWidth / 2;
        bounds[0][1] = m_nY - m_iHeight / 2;

        bounds[1][0] = bounds[0][0] + m_iWidth;
        bounds[1][1] = bounds[0][1] + m_iHeight;
    }

    public final void moveLeft()
    {


        int priorX = m_nX;
        m_nX = m_nX - 6;

        if (m_nX < m_iWidth / 2)
        {
            m_nX = m_iWidth / 2;
        }

        // The rest point moves by the distance actually travelled, so at the clamp it stops too
        // and the sway keeps its offset.
        m_nCenterX += m_nX - priorX;
    }

    public final void moveRight()
    {


        int edge = 0;
        int priorX = m_nX;

        // While aiming with the scope, scopeMargin is kept free so the corner image drawn to the
        // scope's right stays on screen.
        if (active && (weaponType == 3))
        {
            edge = m_pGame.board.scopeMargin;
        }



        m_nX = m_nX + 6;

        if (m_nX > GameScreen.leftEdge - m_iWidth / 2 - edge)
        {
            // The clamp also subtracts m_iWidth % 2, one more pixel when the width is odd.
            m_nX = GameScreen.leftEdge - m_iWidth / 2 - m_iWidth % 2 - edge;
        }


        m_nCenterX += m_nX - priorX;
    }

    public final void moveUp()
    {

        int priorY = m_nY;
        m_nY = m_nY - 6;

        // m_iEdgeOffset, set by enter for the scope, lowers the highest reachable position.
        if (m_nY < m_iHeight / 2 + m_iEdgeOffset - 0)
        {
            m_nY = m_iHeight / 2 + m_iEdgeOffset - 0;
        }

        m_nCenterY += m_nY - priorY;
    }

    public final void moveDown()
    {

        int priorY = m_nY;
        m_nY = m_nY + 6;

        if (m_nY > m_pGame.statusBarY() - m_iHeight / 2)
        {
            m_nY = m_pGame.statusBarY() - m_iHeight / 2;
        }

        m_nCenterY += m_nY - priorY;
    }

    public final void enter()
    {
        GameState newplayer = m_pGame.activePlayer();
        ScreenController board = m_pGame.board;

        Image image = null;


        m_iEdgeOffset = 0;

        // State 4 reads scope slots 8 and 9, which setState loads only while the game state is 3;
        // empty slots here make getHeight throw.
        if (newplayer.m_iState == 4)
        {
            image = board.m_vSlots[8];
            Image cornerImage = m_pGame.board.m_vSlots[9];

            // E.g. hudTop 100, scope height 80 and corner height 20 give 100+30-100 = 30; taller
            // images give 0.
            m_iEdgeOffset = Math.max(0, GameScreen.hudTop + 20 + 10 - image.getHeight() - cornerImage.getHeight());
        }
        else if (newplayer.m_iState == 9)
        {
            image = m_pGame.endImage;
        }
        else
        {
            image = m_pGame.playfieldImage;
        }

        m_iWidth = image.getWidth();
        m_iHeight = image.getHeight();

        m_TriggerTick = -1;
        m_nX = m_nCenterX = GameScreen.sideWidth / 2;
        m_nY = m_nCenterY = GameScreen.hudTop / 2;

        // State 9 is sized and centred but left inactive, so checkHover treats it as not aiming.
        if (newplayer.m_iState != 9)
        {
            active = true;
        }

        GameMIDletSMITH.playSound(6, 0);
    }

    public final void leave()
    {

        active = false;
        GameMIDletSMITH.playSound(6, 0);
    }

    public final void paint(Graphics g)
    {
        GameState newplayer = m_pGame.activePlayer();

        Image scopeImage = m_pGame.board.m_vSlots[8];
        Image cornerImage = m_pGame.board.m_vSlots[9];
        int clip[][] = new int[2][2];

        // Only the scope state is drawn.
        if (newplayer.m_iState != 4)
        {
            return;
        }

        clip[0][0] = 0;
        clip[0][1] = 0;
        clip[1][0] = GameScreen.sideWidth;
        // The clip, in the same corner layout as getBounds, limits drawing to the area left of
        // sideWidth and above hudY().
        clip[1][1] = m_pGame.hudY();


        GameScreen.drawClipped(g, scopeImage, clip, m_nX - scopeImage.getWidth() / 2, m_nY - scopeImage.getHeight() / 2, scopeImage.getWidth(), scopeImage.getHeight(), 0, 0);
        // The corner image starts at the scope's bottom-right corner.
        GameScreen.drawClipped(g, cornerImage, clip, m_nX + scopeImage.getWidth() / 2, m_nY + scopeImage.getHeight() / 2, cornerImage.getWidth(), cornerImage.getHeight(), 0, 0);
    }

    /**
     * Stores as the player's target the first visible, targetable, on-screen unit whose tile
     * contains the rest point rather than the swaying point.
     */
    public final void checkHover()
    {
        int i = 0;
        int n = m_pGame.units.length;

        for (i = 0; i < n; i++)
        {
            if (!m_pGame.units[i].tile.visible)
            {
                continue;
            }

            Unit enemy = m_pGame.units[i];
            GameState newplayer = m_pGame.activePlayer();

            // Outside aiming, hover is cleared unless game state 4 coincides with player state 9.
            if (!active && ((m_pGame.state != 4) || (newplayer.m_iState != 9)))
            {
                m_fHover = false;
                return;
            }

            ScrollTile sprite = null;

            int minX = 0;
            int minY = 0;
            int maxX = 0;
            int maxY = 0;

            sprite = enemy.tile;
            minX = sprite.x;
            minY = sprite.y;
            maxX = minX + sprite.width;
            maxY = minY + sprite.height;

            if (enemy.canTarget() && enemy.onScreen && (m_nCenterX >= minX) && (m_nCenterX <= maxX) && (m_nCenterY >= minY) && (m_nCenterY <= maxY))
            {
                if(!m_fHover){
                    System.currentTimeMillis();
                }
                m_fHover = true;
                newplayer.targetIndex = i;
                return;
            }
            else
            {
                // A non-matching unit clears hover and the loop continues; with no visible units
                // hover keeps its old value.
                m_fHover = false;
            }
        }
    }
    /**
     * Extra top margin for moveUp; nonzero only for the scope.
     */
    public int m_iEdgeOffset;
    public GameScreen m_pGame;
    /**
     * 1 or 3 as set by GameState.setState; selects fire's timing and sound and getRange's base.
     */
    public int weaponType;
    /**
     * Tick of the last shot, or -1 after Reset and enter.
     */
    public int m_TriggerTick;
    public int m_nX;
    public int m_nY;
    public int m_iWidth;
    public int m_iHeight;
    public int m_nCenterX;
    public int m_nCenterY;
    /**
     * True while aiming; enter sets it except in state 9, leave clears it.
     */
    public boolean active;
    public boolean m_fHover;
}
