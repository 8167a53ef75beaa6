package ch.abacus.abaclient.client.jnlp;

import javax.annotation.Nonnull;

final class AbacusJnlpUtil
{

  private AbacusJnlpUtil()
  {
  }

  /**
   * Simple check for host names of jnlp base URLs.
   */
  static boolean isAbacus(@Nonnull JnlpInfo jnlp)
  {
    String baseUrl = jnlp.getBaseUrl();

    if (baseUrl.startsWith("http://"))
    {
      baseUrl = baseUrl.substring("http://".length());
    }
    else if (baseUrl.startsWith("https://"))
    {
      baseUrl = baseUrl.substring("https://".length());
    }

    // The match is exact, so a trailing slash, a port, different letter case or another scheme
    // falls to the default and gives false.
    switch (baseUrl)
    {
      case "console.alpha.example/portal-a":
      case "console.dev.alpha.example/portal-a":
      case "console.beta.example/portal-b":
      case "console.dev.beta.example/portal-b":
        return true;
      default:
        return false;
    }
  }

}
