package app.web.tasks;

import android.webkit.WebChromeClient;

// WebChromeClient padrão da página.
public final class ChromeClient extends WebChromeClient {
}
