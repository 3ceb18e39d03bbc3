// Stand-in for the interface of the device's scenario service (called members only).
package com.renmeren.rosequeue;

interface IScenarioService {
    void getMoveInApp(String playType, String from, String extra);
}
