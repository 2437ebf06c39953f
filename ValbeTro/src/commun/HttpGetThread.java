/*
 * Runs one HTTP POST on a background thread and, depending on the operation type, keeps the reply
 * as text, splits it into rows of numbered columns, or writes it to a file, while a static SWT
 * modal shell shows a waiting or progress bar. showProgress opens that shell, stops any previous
 * synchronous request, starts a new thread and, when a result is wanted, pumps the display's event
 * loop until the thread's status leaves -1. The request threads share a lazily built static HTTP
 * client, the static shell and its progress bar, and the static reference to the current
 * synchronous thread. After a request ends, the thread keeps waking the display for a short time
 * and then closes the shell on the UI thread.
 */
package commun;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class HttpGetThread extends Thread {

	/**
	 * Values for typeOperation, which picks how the reply body is used: NORMAL joins lines with no
	 * separator, TEXT keeps a newline after each line, READCSV splits lines on ";", READSUP splits
	 * them on "==", and DOWNLOADFILE writes the raw bytes to tmpCallBox in the working directory.
	 */
	public static final int NORMAL = 0;
	public static final int READCSV = 1;
	public static final int DOWNLOADFILE = 2;
	public static final int TEXT = 3;
	public static final int READSUP = 4;
	/**
	 * Set through forceInterrupt from the UI side and polled by delayStop so that it can end its
	 * wait early.
	 */
	private boolean forceInterrupt = false;
	/**
	 * The thread started by the latest synchronous showProgress call; showProgress waits for it to
	 * die before starting another, and delayStop sets it back to null.
	 */
	public static HttpGetThread thread = null;

	/**
	 * -1 while the request runs; showProgress loops while it is negative, and runNormal sets 0 on
	 * success, 1 on socket timeout and 2 on other failures; volatile so the polling UI thread sees
	 * the write.
	 */
	private volatile Integer statusI = -1;
	private String url;
	/**
	 * Each URL is stored as its own value, so the constructor ends up with a string equal to the
	 * one passed in.
	 */
	static private HashMap<String, String> urlHistory = new HashMap<String, String>();
	/**
	 * Reply text for NORMAL and TEXT operations.
	 */
	private String retour = "";
	private int typeOperation;
	/**
	 * Rows for READCSV and READSUP: one map per non-empty line, keyed by column index from 0.
	 */
	private Vector<HashMap<Integer, String>> csvVecteur = new Vector<HashMap<Integer, String>>();
	/**
	 * Parallel to dataContent: index i of each list forms one form field, and a File value makes
	 * the whole request multipart.
	 */
	private Vector<String> dataName;
	private Vector<Object> dataContent;
	/**
	 * One waiting window shared by all requests; displayShell replaces it and delayStop closes it.
	 */
	private static Shell shell;
	private boolean communicate = true;
	/**
	 * Extra timeout units, added after the file-size part of the timeout is computed.
	 */
	private int timeoutSupplement = 0;

	/**
	 * Only stores the request; nothing happens until start is called, after which callers poll
	 * getStatusI.
	 */
	public HttpGetThread(String name, String url, Vector<String> dataName, Vector<Object> dataContent,
			int typeOperation, boolean communicate, int timeoutSupplement) {
		super(name);

		if (HttpGetThread.urlHistory.containsKey(url)) {
			this.url = HttpGetThread.urlHistory.get(url);
		} else {
			this.url = url;
			HttpGetThread.urlHistory.put(url, url);
		}

		this.communicate = communicate;
		this.timeoutSupplement = timeoutSupplement;
		this.dataName = dataName;
		this.dataContent = dataContent;
		this.typeOperation = typeOperation;
	}

	/**
	 * Performs one POST and records the result. It builds the shared client if none exists,
	 * derives timeouts from configuration and attached file sizes, sends a multipart or
	 * url-encoded body, refuses any status line without 200, then reads the body according to
	 * typeOperation. Every exception path closes and drops the shared client so the next request
	 * rebuilds it.
	 */
	@SuppressWarnings("deprecation")
	public void runNormal() {
		// fetch data

		// Faire une connexion
		this.retour = "";
		// A fresh vector, so getCsvVector returns only rows from this request.
		this.csvVecteur = new Vector<HashMap<Integer, String>>();
		// The client is static and shared by all request threads; it is built only on first use or
		// after an error path below has set it to null.
		if (HttpGetThread.httpclient == null) {
			HttpClientBuilder builder = HttpClientBuilder.create();
			SSLContext sslContext = null;
			try {
				// If building the context throws, sslContext stays null and status becomes 2, but
				// the client build goes on.
				sslContext = new SSLContextBuilder()
						.loadTrustMaterial(null, new TrustStrategy() {
							@Override
							public boolean isTrusted(X509Certificate[] chain, String authType)
									throws CertificateException {
								return true;
							}
						}).build();
				builder.setSslcontext(sslContext);
			} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
				HttpGetThread.httpclient = null;
				this.setStatusI(2);
			}

			HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
			SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);

			// http uses plain sockets and https the SSL factory above; the pooling manager lets
			// the shared client reuse connections between requests.
			Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
					.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory())
					.register("https", sslSocketFactory).build();
			PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
			builder.setConnectionManager(connMgr);
			// Si un
			// proxy est
			// activé
			// on le
			// configure
			if ((Configuration.getValue("proxy") != null)
					&& (Configuration.getValue("proxy").compareTo("AUTO") != 0)) {
				// Reached when the proxy setting exists and is not AUTO; NO means no proxy,
				// anything else is parsed by mDns.parseProxyString, whose map must hold ip and
				// port. Setting the system properties also changes the proxy for the whole JVM.
				if ((Configuration.getValue("proxy") != null) && (Configuration.getValue("proxy").compareTo("NO") != 0)) {
					HashMap<String, String> proxyH = mDns.parseProxyString(Configuration.getValue("proxy"));
					if (proxyH != null) {
						HttpHost proxy = new HttpHost(proxyH.get("ip"), Integer.parseInt(proxyH.get("port")));
						builder.setProxy(proxy);
						System.setProperty("http.proxyHost", proxyH.get("ip"));
						System.setProperty("http.proxyPort", proxyH.get("port"));
					}
				}
			} else {
				// A missing or AUTO proxy setting takes the string from mDns.discoverSipProxy; a
				// null parse result leaves the client with no proxy.
				HashMap<String, String> proxyH = mDns.parseProxyString(mDns.discoverSipProxy());
				if (proxyH != null) {
					HttpHost proxy = new HttpHost(proxyH.get("ip"), Integer.parseInt(proxyH.get("port")));
					builder.setProxy(proxy);
					System.setProperty("http.proxyHost", proxyH.get("ip"));
					System.setProperty("http.proxyPort", proxyH.get("port"));
				}
			}
			// Built last because the builder's settings are fixed once build is called.
			HttpGetThread.httpclient = builder.build();

		}

		// countFiles decides below between a multipart and a url-encoded body.
		int countFiles = 0; // compter le nombres de fichiers
		// timeout = readTimeOut + readTimeOut × whole MiB × 10 for each file + timeoutSupplement.
		// With readTimeOut 30 and one 5 MiB file: 30 + 30·5·10 = 1530. The size division is on
		// longs, so a file under 1 MiB adds nothing.
		int timeout = Integer.parseInt(Configuration.getValue("readTimeOut"));

		for (int i = 0; i < dataContent.size(); i++) {
			if ((dataContent.get(i) instanceof File) == true) {
				File file = (File) dataContent.get(i);
				timeout += Integer.parseInt(Configuration.getValue("readTimeOut"))
						* Math.floor(file.length() / 1024 / 1024) * 10;
				countFiles++;
			}
		}
		timeout += this.timeoutSupplement;
		try {
			// lister les donnees a envoyer
			HttpPost httppost = new HttpPost(this.url);
			// The connect timeout is connectTimeOut itself, the socket timeout is timeout×100 and
			// the pool lease timeout is timeout; with 1530 above, that is 153000 ms to read and
			// 1530 ms to lease a connection.
			RequestConfig requestConfig = RequestConfig.custom()
					.setConnectTimeout(Integer.parseInt(Configuration.getValue("connectTimeOut")))
					.setSocketTimeout(timeout * 100)
					.setConnectionRequestTimeout(timeout).build();

			httppost.setConfig(requestConfig);

			// Any File makes the body multipart; then every value that is not a File must be a
			// String, or the cast throws and the generic handler sets status 2. The loop runs over
			// dataName, so dataContent must be at least as long.
			if (countFiles > 0) { // Message multipart
				MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
				for (int i = 0; i < dataName.size(); i++) {
					if ((dataContent.get(i) instanceof File) == true) {
						File file = (File) dataContent.get(i);
						reqEntity.addPart(dataName.get(i),
								new FileBody(file, file.getName(), "application/octet-stream", "UTF-8"));
					} else {// Ajout une simple chaine
						reqEntity.addPart(dataName.get(i), new StringBody((String) dataContent.get(i),
								"text/plain", Charset.forName("UTF-8")));

					}
				}
				httppost.setEntity(reqEntity.build());
			} else { // Message complet et non multipart
				// Ajout des parametres
				List<NameValuePair> formparams = new ArrayList<NameValuePair>(dataName.size());

				// In url-encoded mode every value is cast to String.
				for (int i = 0; i < dataName.size(); i++) {

					formparams.add(new BasicNameValuePair(dataName.get(i),
							(String) dataContent.get(i)));
				}

				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
				httppost.setEntity(entity);
			}
			// Accept-Language comes from the JVM default locale, for example fr-FR.
			httppost.setHeader("Accept-Language",
					Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
			httppost.addHeader("Pragma", "no-cache");
			HttpResponse response = HttpGetThread.httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			// The whole status line is matched, so "HTTP/1.1 200 OK" passes; anything else throws
			// a plain Exception that the generic handler turns into status 2 without reading the
			// body.
			if (!response.getStatusLine().toString().matches(".*200.*")) {
				throw new Exception();
			}
			// With no entity nothing is read, and the run still ends with status 0 and empty
			// results.
			if (entity != null) {
				InputStream instream = entity.getContent();
				OutputStream output = null;
				try {
					String line = "";
					if (this.typeOperation == HttpGetThread.DOWNLOADFILE) {
						// The same file is overwritten by each download.
						output = new FileOutputStream(new File("tmpCallBox"));
						final byte buf[] = new byte[1024 * 4];
						int n;
						int totalByteRead = 0;
						int avance = -1;
						// A bar is shown only when the declared length is over 100000 bytes; an
						// unknown length is reported as -1, so no bar. The maximum is length/4096,
						// for example 1000000 bytes give 244. avance stays -1 when no bar is
						// shown. Widgets are touched only through asyncExec on the display thread.
						if (entity.getContentLength() > 100000) {
							long total = entity.getContentLength();
							this.shell.getDisplay().asyncExec(new Runnable() {
								@Override
								public void run() {
									displayShell(0,
											(int) (total / buf.length),
											Messages.getString("HttpGetThread.labelDownload")); //$NON-NLS-1$
								}
							});
							avance = 0;
						}
						long start_time = System.currentTimeMillis();
						while ((n = instream.read(buf)) != -1) {
							output.write(buf, 0, n);
							totalByteRead += n;
							if (avance >= 0) {
								avance += 1;

								// Updates come at most once every 500 ms; the bar shows bytes read
								// / 4096, at least 1. virtualCounter is a final copy for the
								// anonymous Runnable.
								if ((System.currentTimeMillis() - start_time) > 500) // Mettre a jour la progression
								{// toute les 500 millisecond
									start_time = System.currentTimeMillis();
									final int virtualCounter = totalByteRead;
									this.shell.getDisplay().asyncExec(new Runnable() {
										@Override
										public void run() {
											progressBarShell.setSelection(Math.max(1,
													virtualCounter / buf.length));
										}
									});
									avance = 0;
								}
							}

						}
						output.close();
						instream.close();
						// An empty body removes the file, so callers can tell from its absence
						// that nothing was received.
						if (totalByteRead < 1) {
							(new File("tmpCallBox")).delete();
						}
					} else { // Read the reply
						InputStreamReader inputStreamReader = new InputStreamReader(instream, "UTF-8");
						BufferedReader rd = new BufferedReader(inputStreamReader);
						// readLine drops line endings, which is why TEXT adds "\n" back and NORMAL
						// does not.
						while (((line = rd.readLine()) != null)) {
							if (this.typeOperation == HttpGetThread.NORMAL) {
								this.retour += line;
							} else if (this.typeOperation == HttpGetThread.TEXT) {
								this.retour += line + "\n";
							} else if (this.typeOperation == HttpGetThread.READCSV) {
								if (line.length() > 0) {
									// split drops trailing empty strings, so "a;b;;" gives only
									// columns 0 and 1; empty lines add no row.
									String colonnes[] = line.split(";");
									int column = 0;
									HashMap<Integer, String> ligneH = new HashMap<Integer, String>();
									for (String colonne : colonnes) {
										ligneH.put(column, colonne);
										column++;
									}
									this.csvVecteur.add(ligneH);
								}
							} else if (this.typeOperation == HttpGetThread.READSUP) {
								if (line.length() > 0) {
									// Same as READCSV with "==" as separator, for example
									// "key==value" gives {0:key, 1:value}.
									String colonnes[] = line.split("==");
									int column = 0;
									HashMap<Integer, String> ligneH = new HashMap<Integer, String>();
									for (String colonne : colonnes) {
										ligneH.put(column, colonne);
										column++;
									}
									this.csvVecteur.add(ligneH);
								}
							}
						}
						rd.close();
						inputStreamReader.close();
						instream.close();
					}

				} catch (IOException ex) {
					// Rethrown unchanged, so a SocketTimeoutException reaches the timeout handler
					// below.
					throw ex;
				} catch (RuntimeException ex) {
					// In case of an unexpected exception you may want to
					// abort the HTTP request in order to shut down the underlying connection
					// immediately.
					httppost.abort();
					throw ex;
				} finally {
					// Closes again in every case; errors from a second close are ignored.
					try {
						// Closing the input stream will trigger connection release
						instream.close();
						if (output != null) {
							output.close();
						}
					} catch (Exception ignore) {
					}
				}
			}
			// Status is set before wake, so the loop in showProgress sees 0 as soon as
			// Display.sleep returns.
			this.setStatusI(0);
			// Reveiller l'affichage pour qu'il constate la fin de la tache
			if ((this.communicate) && (this.shell != null) && (shell.isDisposed() == false)) {
				this.shell.getDisplay().wake();
			}
		} catch (SocketTimeoutException e) {
			// On timeout the shared client is dropped so the next request builds a new pool;
			// status 1 makes showProgress dispose the shell.
			try {
				HttpGetThread.httpclient.close();
			} catch (IOException e1) {
				// Ignore this exception
			}
			HttpGetThread.httpclient = null;
			this.setStatusI(1);
		} catch (Exception e) {
			try {
				HttpGetThread.httpclient.close();
			} catch (IOException e1) {
				// Ignore this exception
			}
			HttpGetThread.httpclient = null;
			e.printStackTrace();
			this.setStatusI(2);

		}

		// delayStop runs only when a live shell is there to close.
		if ((this.communicate) && (this.shell != null) && (shell.isDisposed() == false)) {
			this.delayStop();
		}
	}

	public void run() {
		this.runNormal();

	}

	private void setStatusI(Integer statusI) {
		this.statusI = statusI;
	}

	public Integer getStatusI() {
		return this.statusI;
	}

	public String getRetour() {
		return this.retour;
	}

	public Vector<HashMap<Integer, String>> getCsvVector() {
		return this.csvVecteur;
	}

	/**
	 * Makes delayStop return at once; showProgress calls it before starting a new synchronous
	 * request.
	 */
	public void forceInterrupt() {
		this.forceInterrupt = true;
	}

	/**
	 * Waits about 100 ms in 1 ms steps, waking the display each time so the waiting loop notices
	 * the end, then closes the current shell on the UI thread and clears the static thread. If
	 * forceInterrupt comes during the wait, it returns without closing, so the next request keeps
	 * the shell.
	 */
	private void delayStop() {
		for (int i = 0; i < 100; i++) {
			try {
				if (this.forceInterrupt) {
					this.forceInterrupt = false;
					// Clearing the reference lets the wait loop in showProgress stop.
					HttpGetThread.thread = null;
					return;
				}
				Thread.sleep(1);
				if (this.shell.isDisposed() == false) {
					this.shell.getDisplay().wake();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		if (this.shell.isDisposed() == false) {
			// The Runnable reads the static shell when it runs, so it closes whichever shell is
			// current by then.
			this.shell.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					try {
						if (HttpGetThread.shell.isDisposed() == false) {
							HttpGetThread.shell.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});

		}
		if (communicate) {
			HttpGetThread.thread = null;
		}

	}

	// Creer des fentres pour afficher la progression de la tache
	public static HttpGetThread showProgress(String name, String url, Vector<String> dataName,
			Vector<Object> dataContent, int typeOperation) {
		// justUrl defaults to true.
		return HttpGetThread.showProgress(name, url, dataName, dataContent, typeOperation, true);
	}

	// Creer des fentres pour afficher la progression de la tache
	public static HttpGetThread showProgress(String name, String url, Vector<String> dataName,
			Vector<Object> dataContent, int typeOperation, boolean justUrl) {
		// timeoutSupp defaults to 0.
		return HttpGetThread.showProgress(name, url, dataName, dataContent, typeOperation, justUrl, 0);
	}

	// Creer des fentres pour afficher la progression de la tache
	public static HttpGetThread showProgress(String name, String url, Vector<String> dataName,
			Vector<Object> dataContent, int typeOperation, boolean justUrl, int timeoutSupp) {
		// needReturn defaults to true.
		return HttpGetThread.showProgress(name, url, dataName, dataContent, typeOperation, justUrl, timeoutSupp, true);
	}

	// Creer des fentres pour afficher la progression de la tache
	public static HttpGetThread showProgress(String name, String url, Vector<String> dataName,
			Vector<Object> dataContent, int typeOperation, boolean justUrl, int timeoutSupp, boolean needReturn) {
		// synchronous defaults to true.
		return HttpGetThread.showProgress(name, url, dataName, dataContent, typeOperation, justUrl, timeoutSupp,
				needReturn, true);
	}

	// Creer des fentres pour afficher la progression de la tache
	public static HttpGetThread showProgress(String name, String url, Vector<String> dataName,
			Vector<Object> dataContent, int typeOperation, boolean justUrl, int timeoutSupp, boolean needReturn,
			boolean synchronous) {
		// Creer une fenetre d'attente
		if (((HttpGetThread.shell == null) || (HttpGetThread.shell.isDisposed())) && (justUrl) && (synchronous)) {
			// A waiting shell opens only for synchronous justUrl calls with no live shell. A
			// download gets a bar with maximum 100, which runNormal replaces once the length is
			// known; once it exists, the next check fails, so only one shell opens. Other
			// operations except TEXT get an indeterminate bar whose label depends on a substring
			// of the URL.
			if (typeOperation == HttpGetThread.DOWNLOADFILE) {
				HttpGetThread.displayShell(SWT.INDETERMINATE, 100,
						Messages.getString("HttpGetThread.labelDownload")); //$NON-NLS-1$
			}
			if (((HttpGetThread.shell == null) || (HttpGetThread.shell.isDisposed()))
					&& (typeOperation != HttpGetThread.TEXT)) {
				if (url.matches(".*vendorsoft.*")) {
					HttpGetThread.displayShell(SWT.INDETERMINATE, 0,
							Messages.getString("HttpGetThread.labelCloud")); //$NON-NLS-1$
				} else {
					HttpGetThread.displayShell(SWT.INDETERMINATE, 0, Messages.getString("HttpGetThread.label")); //$NON-NLS-1$
				}
			}
		}

		// Stopper rapidemnt le thread en court
		try {
			// Must run on the display thread, since it calls readAndDispatch. forceInterrupt makes
			// the old thread's delayStop return and clear the static reference, and the loop keeps
			// the UI responsive until that thread dies.
			if ((synchronous) && (HttpGetThread.thread != null) && (HttpGetThread.thread.isAlive())) {
				HttpGetThread.thread.forceInterrupt();

				while ((HttpGetThread.thread != null) && (HttpGetThread.thread.isAlive())) {
					System.out.print("");
					if ((HttpGetThread.shell != null) && (HttpGetThread.shell.isDisposed() == false)) {
						if (!HttpGetThread.shell.getDisplay().readAndDispatch()) {
							HttpGetThread.shell.getDisplay().sleep();
						}
					}
				}
			}
		} catch (Exception e) {
			// Continuer
		}
		// Executer le thread
		HttpGetThread threadLocal = new HttpGetThread("test" + String.valueOf(Math.random()), url, dataName, //$NON-NLS-1$
				dataContent, typeOperation, true, timeoutSupp);
		// Only synchronous requests become the static current thread, so later calls never
		// interrupt asynchronous ones.
		if (synchronous) {
			HttpGetThread.thread = threadLocal;
		}
		threadLocal.start();

		// Attendre la fin de la tache
		if ((needReturn) || (justUrl)) {
			// Pumps SWT events while a live shell exists, otherwise only checks the status again,
			// until the thread leaves -1.
			while ((threadLocal != null) && (threadLocal.getStatusI() < 0)) {
				System.out.print("");
				try {
					if ((HttpGetThread.shell != null) && (HttpGetThread.shell.isDisposed() == false)) {
						if (!HttpGetThread.shell.getDisplay().readAndDispatch()) {
							HttpGetThread.shell.getDisplay().sleep();
						}
					}
				} catch (Exception e) {
					// Continuer
				}
			}

			// On timeout the shell is disposed here; for other results, closing is left to
			// delayStop.
			if ((threadLocal != null) && (threadLocal.getStatusI() == 1) && (HttpGetThread.shell != null)
					&& (HttpGetThread.shell.isDisposed() == false)) {
				HttpGetThread.shell.dispose();

			}
		}
		// Results come through getRetour, getCsvVector and getStatusI; if needReturn and justUrl
		// are both false, the thread may still be running.
		return threadLocal;
	}

	/**
	 * Shared by all request threads; null means runNormal builds it on the next call.
	 */
	private static CloseableHttpClient httpclient = null;

	public class NaiveTrustManager implements X509TrustManager {

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert
		 * .X509Certificate [], java.lang.String)
		 */
		@Override
		public void checkClientTrusted(
				java.security.cert.X509Certificate[] cert, String authType)
				throws CertificateException {
			// Do nothing
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert
		 * .X509Certificate [], java.lang.String)
		 */
		@Override
		public void checkServerTrusted(
				java.security.cert.X509Certificate[] cert, String authType)
				throws CertificateException {
			// Only cert[0] is checked, by exact string comparison of its issuer DN with three
			// fixed names; any other issuer throws CertificateException.
			if ((cert[0].getIssuerDN().getName()
					.compareTo("CN=StartCom Class 1 Primary Intermediate Server CA, OU=Secure Digital "
							+ "Certificate Signing, O=StartCom Ltd., C=IL") != 0)
					&& (cert[0]
							.getIssuerDN()
							.getName()
							.compareTo("EMAILADDRESS=contact@vendorsoft.example, CN=VendorSoft, OU=VendorSoft, O=VendorSoft, L=France, ST=France, C=FR") != 0)
					&& (cert[0]
							.getIssuerDN()
							.getName()
							.compareTo("EMAILADDRESS=contact@vendorsoft.example, CN=vendorsoft.example, OU=VendorSoft, O=VendorSoft, L=France, ST=France, C=FR") != 0)) {
				throw new CertificateException();
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

	}

	// Display one progress bar
	private static ProgressBar progressBarShell;

	/**
	 * Must run on the display thread. typeInfini is added to the bar style (0 gives a determinate
	 * bar, SWT.INDETERMINATE a moving one) and limite becomes the maximum.
	 */
	private static void displayShell(int typeInfini, int limite, String name) {
		// Detruire l'ancienne fenetre apres : le thread de la requete ne doit pas voir la fenetre detruite
		Shell ancienne = HttpGetThread.shell;
		Display display = PlatformUI.getWorkbench().getDisplay();
		HttpGetThread.shell = new Shell(display, SWT.APPLICATION_MODAL | SWT.ON_TOP);
		if ((ancienne != null) && (ancienne.isDisposed() == false)) {
			ancienne.dispose();
		}
		HttpGetThread.shell.setLayout(new GridLayout(1, true));

		Label label = new Label(HttpGetThread.shell, SWT.NONE);
		label.setText(name);
		HttpGetThread.progressBarShell = new ProgressBar(HttpGetThread.shell, (SWT.FLAT | SWT.SMOOTH | SWT.HORIZONTAL | typeInfini));
		HttpGetThread.progressBarShell.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Changer la limite pour la progression
		HttpGetThread.progressBarShell.setMaximum(limite);

		HttpGetThread.shell.pack();
		Rectangle splashRect = HttpGetThread.shell.getBounds();
		// Places the shell at half of (monitor edge − shell size), 55 px lower; for a 1920-wide
		// monitor at x 0 and a 300-wide shell, x = 810.
		int centerY = ((HttpGetThread.shell.getMonitor().getBounds().y + HttpGetThread.shell.getMonitor().getBounds().height) - splashRect.height);
		int centerX = ((HttpGetThread.shell.getMonitor().getBounds().x + HttpGetThread.shell.getMonitor().getBounds().width) - splashRect.width);
		HttpGetThread.shell.setLocation(centerX / 2, (centerY / 2) + 55);
		HttpGetThread.shell.setFocus();
		HttpGetThread.shell.pack();
		HttpGetThread.shell.open();
		HttpGetThread.shell.setFocus();
		HttpGetThread.shell.pack();
		HttpGetThread.shell.open();
		HttpGetThread.shell.setFocus();
		HttpGetThread.shell.pack();
		HttpGetThread.shell.open();

	}

	/**
	 * Uses the platform default charset.
	 */
	protected void write(String s, OutputStream os) throws IOException {
		os.write(s.getBytes());
	}
}
