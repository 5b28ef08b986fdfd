package com.alvador.ro;

import com.belsano.main.SdkTestBase;

import layaair.game.Market.GameEngine;

import org.junit.Test;

/**
 * Starts the app: the NB server stand-in up, MainActivity launched under Robolectric, and what
 * the game is shown and told printed. Run with: mvn -B test -Dtest=Launch
 */
public class Launch extends SdkTestBase {

	@Test
	public void start() {
		launch(true);
		System.out.println("MainActivity started; the engine loads " + GameEngine.getInstance().getOption("gameUrl"));
		for (String js : logs("ConchJNI")) {
			System.out.println("the game is told: " + js);
		}
	}
}
