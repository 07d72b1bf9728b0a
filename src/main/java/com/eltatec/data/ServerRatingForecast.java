/*
 * Holds rating values for a win, a draw and a loss, plus a float named sterr; it has no logic.
 */
package com.eltatec.data;

import java.io.Serializable;

public class ServerRatingForecast implements Serializable {

    public int ifWin = 0;
    public int ifDraw = 0;
    public int ifLoss = 0;
    public float sterr = 0f;

}
