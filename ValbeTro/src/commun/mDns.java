package commun;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Vector;

public class mDns {

	/**
	 * Shared between the interface threads and the polling loop; the first thread to find a proxy
	 * line sets it.
	 */
	public static String ligneRetour = null;

	// gestion de la découverte du proxy par mDns
	public static String discoverSipProxy() {
		// The MAC part of the request URI and headers is a fixed value, not the machine's own
		// address.
		String msg = "SUBSCRIBE sip:MAC" + "000000000000" + "@224.0.1.75 SIP/2.0\r\n";
		msg += "Via: SIP/2.0/UDP 224.0.1.75:5060;branch=z9hG4bK36975\r\n";
		msg += "From: <sip:" + "MAC" + "000000000000" + "@224.0.1.75>;tag=36776\r\n";
		msg += "To: <sip:" + "MAC" + "000000000000" + "@224.0.1.75>\r\n";
		msg += "Call-ID: " + "36776@224.0.1.75" + "\r\n";
		msg += "CSeq: 1" + " SUBSCRIBE" + "\r\n";
		msg += "Contact: <sip:" + "MAC" + "000000000000" + "@224.0.1.75:5060>\r\n";
		msg += "Max-Forwards: 70\r\n";
		msg += "User-Agent: CallBoxUI" + " SIP-T28P " + Messages.getString("Application.dyn.xml.revision")
				+ "\r\n";
		msg += "Expires: 0\r\n";
		msg += "Event: ua-profile;profile-type" + "=\"" + "device" + "\"" + ";vendor" + "=\"" + "CallBoxUI" + "\""
				+ ";model" + "=\"" + "CallBoxUI" + "\"" + ";version" + "=\""
				+ Messages.getString("Application.dyn.xml.revision") + "\"" + "\r\n";
		msg += "Accept: application/url\r\n";
		msg += "Content-Length: 0";

		final String msg2 = msg;

		Vector<Thread> listeThread = new Vector<Thread>();
		ligneRetour = null;
		Vector<String> listeIp = Configuration.getIpListArray();

		for (int j = 0; j < listeIp.size(); j++) {
			final String ip = listeIp.get(j);

			Thread th = new Thread(new Runnable() {
				public void run() {
					MulticastSocket s = null;
					try {
						InetAddress group = InetAddress.getByName("224.0.1.75");
						// Every thread binds port 5060; each socket has a 4 s receive timeout, so
						// a silent interface ends its thread through the IOException catch, which
						// still closes the socket.
						s = new MulticastSocket(5060);
						s.setSoTimeout(4000);

						s.setInterface(InetAddress.getByName(ip));
						s.joinGroup(group);

						DatagramPacket hi = new DatagramPacket(msg2.getBytes(), msg2.length(), group, 5060);

						Thread.sleep(10);
						s.send(hi);

						byte[] buffer = new byte[10240];

						DatagramPacket data = new DatagramPacket(buffer, buffer.length);

						// Up to 200 datagrams are read per interface; reading after the socket was
						// closed on a match throws and ends the thread.
						for (int i = 0; i < 200; i++) {
							Thread.sleep(20);

							s.receive(data);
							// Only the bytes of the current reply are decoded.
							String reponse = new String(data.getData(), 0, data.getLength());
							String[] reponseTab = reponse.split("\r\n");

							for (String ligne : reponseTab) {
								if (ligne.matches("proxy://.*")) {
									s.close();
									mDns.ligneRetour = ligne;
								}
							}

						}
						s.close();
					} catch (UnknownHostException e) {

					} catch (IOException | InterruptedException e) {

					} finally {
						if (s != null) {
							s.close();
						}
					}
				}
			});

			listeThread.add(th);
			th.start();
		}

		boolean end = false;
		// Busy-waits without sleeping until a proxy line appears or every thread has ended; with
		// no interfaces there is no thread and the loop ends at once.
		while (!end) {
			if (ligneRetour != null) {
				System.out.println(ligneRetour);
				return ligneRetour;
			}

			// Tester si tous les thread sont terminé avec ce proxy
			end = true;
			for (int i = 0; i < listeThread.size(); i++) {
				if (listeThread.get(i).isAlive()) {
					end = false;
				}
			}
		}
		return null;
	}

	public static HashMap<String, String> parseProxyString(String ligne) {
		return parseProxyString(ligne, false);
	}

	/**
	 * 
	 * @param ligne
	 *            => proxy://192.168.21.34,192.168.21.35:5060
	 */
	public static HashMap<String, String> parseProxyString(String ligne, boolean noTest) {
		if (ligne == null)
			return null;
		HashMap<String, String> retour = null;
		String[] tab = ligne.split("/");
		if (tab.length > 2) {
			// On selectionne l'IP: "192.168.21.34,192.168.21.35:5060"
			ligne = tab[2];
			tab = ligne.split(":");
			if (tab.length > 1) {
				// on cherche chaque IP
				String[] ipliste = tab[0].split(",");
				for (int i = 0; i < ipliste.length; i++) {
					// ajoute de l'IP lue
					retour = new HashMap<String, String>();
					retour.put("ip", ipliste[i]);
					retour.put("port", tab[1]);

					// Test si je peux me connecter au proxy. Si je peux je
					// retourne cet IP.
					boolean proxyOk = true;
					// tester si la connection s'etablie
					Socket socket = new Socket();
					try {
						InetSocketAddress endPoint = new InetSocketAddress(InetAddress.getByName(retour.get("ip")),
								Integer.parseInt(retour.get("port")));
						socket.connect(endPoint, Integer.parseInt(Configuration.getValue("connectTimeOut")));
					} catch (Exception e) {
						// With noTest, a failed connection still counts as a success, so the first
						// IP is returned without being reachable.
						proxyOk = noTest;
					} finally {
						if (socket != null) {
							try {
								socket.close();
							} catch (IOException e) {
							}
						}
					}

					if (proxyOk)
						return retour;
					else
						retour = null;
				}
			}
		}
		return retour;
	}
}
