package com.raltedor;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.raltedor.auth.ActivesyncActivity;
import com.raltedor.auth.Authenticator;
import com.raltedor.host.Host;
import com.raltedor.includes.tools.Tools;
import com.raltedor.stubs.ApiServer;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DeviceActivationTest extends AppCase {

	@Test
	public void waitsUntilTheApiActivatesTheDevice() throws Exception {
		restartApi("tenant.tsv", "code\tname\tauto_activate\n" + TENANT + "\tDémo Distribution\t0\n");
		Activity tenant = next(next(Host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN))));
		type(tenant, R.id.token, TENANT);
		click(tenant, R.id.submit);
		Activity auth = next(tenant);
		type(auth, R.id.accountName, EMAIL);
		type(auth, R.id.accountPassword, PASSWORD);
		click(auth, R.id.submit);
		Activity main = next(auth);
		assertEquals(1, Host.runRequestedSyncs());
		Activity waiting = next(main);
		assertTrue(waiting instanceof ActivesyncActivity);
		assertTrue(texts(waiting.getWindow().getDecorView()).contains("pas encore activé"));

		click(waiting, R.id.check_active);
		assertEquals(1, Host.runRequestedSyncs());
		assertFalse(waiting.isFinishing());

		// the device gets activated on the API
		restartApi("devices.tsv", "usr_id\ttoken\tis_active\n" + Authenticator.getUserId() + "\t" + Authenticator.getAccountToken() + "\t1\n");
		click(waiting, R.id.check_active);
		assertEquals(1, Host.runRequestedSyncs());
		assertTrue(waiting.isFinishing());
		Activity home = next(waiting);
		assertTrue(home instanceof MainActivity);
		assertFalse(home.isFinishing());

		// a later sync from the home screen starts no other home screen
		Tools.requestSync();
		assertEquals(1, Host.runRequestedSyncs());
		assertNull(Host.follow(waiting));
	}

	/** Restarts the stand-in API on its data files, with one file written anew. */
	private void restartApi(String file, String text) throws IOException {
		File dir = Files.createTempDirectory("api").toFile();
		dir.deleteOnExit();
		for (File f : new File("stubs/server/data").listFiles())
			if (f.isFile() && !f.getName().equals(file))
				Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		Files.writeString(new File(dir, file).toPath(), text);
		for (File f : dir.listFiles())
			f.deleteOnExit();
		api.stop();
		System.setProperty(ApiServer.DATA_PROPERTY, dir.getPath());
		api = ApiServer.start(0);
		System.setProperty("raltedor.api_url", api.url());
	}
}
