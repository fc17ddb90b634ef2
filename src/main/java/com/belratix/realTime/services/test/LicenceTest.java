/*
 * Times ten repeated loads of a licence file from the classpath root, each followed by an expiry
 * check for product id "10000", and prints the elapsed milliseconds of each run. An exception is
 * printed and the loop continues.
 */
package com.belratix.realTime.services.test;

import com.jiuqi.bi.authz.LicenceException;
import com.jiuqi.bi.authz.licence.LicenceManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class LicenceTest {

	public static void main(String[] args) throws FileNotFoundException, LicenceException {
		// Prints the classpath root directory, which is where the licence file is looked up.
		System.out.println(LicenceTest.class.getResource("/").getFile());
		
		LicenceManager man = new LicenceManager();
		
		for (int i = 0; i < 10; i++) {
			long start = System.currentTimeMillis();
			
			String pid = "10000";
			try {
				man.load(new FileInputStream(LicenceTest.class.getResource("/").getFile()+"10000(2015-07-10 10-36-34).licence"), pid);
				man.validateExpiry(pid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			System.out.println(System.currentTimeMillis() - start);
		}
	}

}
