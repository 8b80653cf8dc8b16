/*
 * Holds one player's combat state: health, ammo counters, kill and miss tallies, upgrade points,
 * current weapon state and that player's crosshair. Most methods act on m_pGame.activePlayer()
 * rather than on this instance, while reset and paintHealth use this instance's compact and health
 * fields. setState switches the weapon state, sets damage and the crosshair weapon type, and swaps
 * the weapon icon and scope images into the board's slots 7 to 9, which Crosshair.enter and paint
 * read afterwards. The paint methods draw the weapon icon, health bar and numbered popups onto the
 * HUD.
 */
package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState
{
    public GameState(GameScreen owner)
    {
        m_pGame = owner;
        crosshair = new Crosshair(m_pGame);

        m_pWeaponIcon = new ScrollTile();
        m_pWeaponIcon.setPosition(3, 3);
        m_pWeaponIcon.visible = true;

        m_pIcon = GameMIDletSMITH.imageLoader.loadImage(38, 0);
        m_pIconSprite = new ScrollTile();
        m_pIconSprite.setImage(m_pIcon, 2);
        // The state icon stays hidden until paintHealth shows it.
        m_pIconSprite.visible = false;
    }

    public final void reset()
    {

        GameState newplayer = m_pGame.activePlayer();

        newplayer.clearSlots();
        // bonus starts at the level count and is shown as the popup number in state 2.
        newplayer.bonus = m_pGame.levelCount();
        newplayer.ammo = newplayer.ammoReserve = newplayer.ammoClip = 10;
        newplayer.m_iMisses = newplayer.kills = newplayer.escapes = 0;
        // State 9 leaves the player disarmed, so updateAim holds still until setState picks state
        // 2 or 4.
        newplayer.m_iState = 9;
        newplayer.m_fActive = false;

        newplayer.crosshair.weaponType = 1;
        newplayer.crosshair.Reset();

        // Health is set on this instance, not the active player: 80 when compact, else 100.
        if (compact)
        {
            maxHealth = health = 80;
        }
        else
        {
            maxHealth = health = 100;
        }
    }

    public final void setState(int state)
    {
        GameState newplayer = m_pGame.activePlayer();
        ScreenController board = m_pGame.board;

        // release the images of the previous weapon
        if ((newplayer.m_iState != 0))
        {   
            board.m_vSlots[7] = null;
            newplayer.m_pWeaponIcon.setImage(null, 0);

            if (newplayer.m_iState == 4)
            {
                for (int i = 0; i < 2; i++)
                {
                    board.m_vSlots[8 + i] = null;
                }
            }
        }

        newplayer.m_iState = state;

        // State 4 is the scope (type 3, 1 damage per hit), state 2 the other weapon (type 1, 5
        // damage); any other state disarms.
        switch (newplayer.m_iState)
        {
        case 4:
            newplayer.m_fActive = true;
            newplayer.crosshair.weaponType = 3;
            newplayer.m_iDamage = 1;
            break;
        case 2:
            newplayer.m_fActive = true;
            newplayer.crosshair.weaponType = 1;
            newplayer.m_iDamage = 5;
            break;
        default:
            newplayer.m_fActive = false;
            break;
        }

        // Images load only while the game state is 3; otherwise the slots stay empty after the
        // release above.
        if ((m_pGame.state == 3) && newplayer.m_iState != 0)
        {
            board.m_vSlots[7] = GameMIDletSMITH.imageLoader.loadImage(GameScreen.weaponIconIndex(newplayer.m_iState), 0);
            newplayer.m_pWeaponIcon.setImage(board.m_vSlots[7], 1);

            if (newplayer.m_iState == 4)
            {
                int index = 0;

                for (index = 0; index < 2; index++)
                {
                    board.m_vSlots[8 + index] = GameMIDletSMITH.imageLoader.loadImage(GameScreen.resourceIds[index], 0);
                }

                // Half the corner image width, kept free on the right by Crosshair.moveRight.
                board.scopeMargin = board.m_vSlots[9].getWidth() / 2;
            }
        }
    }

    public final void paint(Graphics g)
    {
        GameState newplayer = m_pGame.activePlayer();
        
            newplayer.m_pWeaponIcon.draw(g);
    }

    public final void paintHealth(Graphics g)
    {
        GameState newplayer = m_pGame.activePlayer();

        // Black, or red while flashing; this colour covers the lost part of the bar.
        g.setColor(0);

        if (GameScreen.flashing)
        {
            g.setColor(0xFF0000);
        }

        // Bar is 39 pixels wide at full health; e.g. 40 of 100 health gives 40*39/100 = 15 pixels
        // kept. maxHealth must be nonzero, which Reset guarantees by setting 80 or 100.
        int health_length = health * 39 / maxHealth;

        // covers the lost part of the health bar
        g.fillRect(19 + health_length, GameScreen.screenHeight - 20 + 9, 39 - health_length, 6);

        newplayer.m_pIconSprite.visible = true;
        
        // The state icon and popup appear only while armed, using frame 0 for state 2 and frame 1
        // for state 4.
        if (newplayer.m_fActive)
        {
            int popup_number = 0;

            
                switch (newplayer.m_iState)
                {
                case 2:
                    newplayer.m_pIconSprite.frame = 0;
                    popup_number = newplayer.bonus;
                    break;
                case 4:
                    newplayer.m_pIconSprite.frame = 1;
                    popup_number = 11;
                    break;
                default:
                    break;
                }
            


            newplayer.m_pIconSprite.setPosition(98, GameScreen.bannerY + s_iIconOffset);
            newplayer.m_pIconSprite.draw(g);

            
                // Popup frames count from 0, so number n uses frame n-1; state 4 always shows
                // frame 10, and a number of 0 draws nothing.
                if (popup_number > 0)
                {
                    g.setColor(0);

                    if (GameScreen.flashing)
                    {
                        g.setColor(0xFF0000);
                    }

                       
                    ScrollTile pPopup = m_pGame.messageBox;
                    // The rectangle is filled first to erase the previous number.
                    g.fillRect(77, GameScreen.bannerY + 5, pPopup.width, pPopup.height);

                    pPopup.setPosition(77, GameScreen.bannerY + 5);
                    pPopup.visible = true;
                    pPopup.frame = popup_number - 1;
                    pPopup.draw(g);
                }

        }
    }

    /**
     * Shows the pending enemy count with the same popup frames, e.g. 3 pending draws frame 2;
     * nothing is drawn at 0 or below.
     */
    public final void paintCharge(Graphics g)
    {
            int charge = LevelSetup.getPendingCount(m_pGame);
            if (charge > 0)
            {
                //Background
                g.setColor(0);

                    if (GameScreen.flashing)
                    {
                        g.setColor(0xFF0000);
                    }

                    ScrollTile pPopup = m_pGame.messageBox;
                    g.fillRect(GameScreen.rightEdge - 20, GameScreen.bannerY + 5, pPopup.width, pPopup.height);

                    pPopup.setPosition(GameScreen.rightEdge - 20, GameScreen.bannerY + 5);
                    pPopup.visible = true;
                    pPopup.frame = charge - 1;
                    pPopup.draw(g);
            }
    }

    /**
     * Empties only the scope slots 8 and 9, leaving slot 7.
     */
    public final void clearSlots()
    {
        int i = 0;

        for (i = 0; i < 2; i++)
        {
            m_pGame.board.m_vSlots[8 + i] = null;
        }
    }

    /**
     * Sway amplitudes, 4 horizontal and 10 vertical, shrink linearly with upgrades[4]: 20000
     * halves them to 2 and 5, and 40000 removes sway.
     */
    public final void computeOffset(int o[])
    {
        GameState newplayer = m_pGame.activePlayer();


        o[0] = 4;
        o[1] = 10;

        o[0] = o[0] * (40000 - newplayer.upgrades[4]) / 40000;
        o[1] = o[1] * (40000 - newplayer.upgrades[4]) / 40000;
    }

    /**
     * Base 35 for type 1 and 20 for type 3, falling linearly toward 5 as upgrades[4] reaches
     * 40000, e.g. type 1 at 20000 gives 35 - 30*20000/40000 = 20.
     */
    public final int getRange()
    {
        GameState newplayer = m_pGame.activePlayer();
        Crosshair aimer = newplayer.crosshair;

        int min = 0;

        switch (aimer.weaponType)
        {
        case 1:
            min = 35;
            break;
        case 3:
            min = 20;
            break;
        default:
            break;
        }

        return min - (min - 5) * newplayer.upgrades[4] / 40000;
    }

    public boolean compact;
    public int m_iDamage;
    public int maxHealth;
    public int health;
    public int targetIndex;
    public GameScreen m_pGame;
    /**
     * Weapon state: 2 and 4 arm, 9 is set by reset, 0 skips image release and loading.
     */
    public int m_iState;
    public boolean m_fActive;
    public ScrollTile m_pWeaponIcon;
    public Image m_pIcon;
    public ScrollTile m_pIconSprite;
    public int bonus;
    public int m_iMisses;
    public int kills;
    public int escapes;
    public Crosshair crosshair;

    public int ammo;
    public int ammoReserve;
    public int ammoClip;
    // [0] is recomputed from the bonus minus the other entries; [4] reduces aim sway and recoil
    public int[] upgrades = new int[5];

    /**
     * Vertical shift of the state icon, shared by every player.
     */
    public static int s_iIconOffset = 0;
}
