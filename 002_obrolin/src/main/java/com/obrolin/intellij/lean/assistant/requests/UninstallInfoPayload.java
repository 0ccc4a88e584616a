/*
 * Describes an uninstall or disable action and can render itself as Base64-encoded JSON, for
 * example so it fits into a URL query.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

public class UninstallInfoPayload extends FullDetailsPayload {
  /**
   * HTML escaping is off, so characters such as < and = stay literal in the JSON instead of
   * becoming unicode escapes.
   */
  private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
  private static final Base64.Encoder encoder = Base64.getEncoder();

  final Kind kind;

  public UninstallInfoPayload(Kind kind) {
    this.kind = kind;
  }

  public static UninstallInfoPayload create(Kind kind) {
    return new UninstallInfoPayload(kind);
  }

  /**
   * Serializes this object with Gson, takes the UTF-8 bytes and encodes them with standard Base64.
   * For example, 10 bytes of JSON give 16 characters. If the encoding is not supported, it logs a
   * warning and returns an empty string.
   */
  public String toBase64EncodedJson() {
    String json = gson.toJson(this);
    String queryData = "";
    try {
      byte[] utf8 = json.getBytes("UTF-8");
      queryData = encoder.encodeToString(utf8);
    } catch (UnsupportedEncodingException e) {
      ObrolinUtils.LOG.warn("Error converting UninstallInfoPayload to base64 string. ", e);
    }

    return queryData;
  }

  public Kind getKind() {
    return kind;
  }


  public enum Kind {
    @SerializedName("uninstall")
    UNINSTALL,
    @SerializedName("disable")
    DISABLE
  }
}
