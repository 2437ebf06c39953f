package valbetro;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import services.Services;

public class DemarrageTest {
	@Test
	public void listeServices() {
		assertTrue(Services.getListeServices().size() > 0);
	}
}
