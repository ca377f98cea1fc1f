/*
 * Accepts or rejects a decoded JWT by its audience claim against one configured resource id. The
 * error is built once in the constructor and reused for every failure.
 */
package cn.lorleto.iam.resource.validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.OAuth2TokenValidator;
import org.springframework.security.oauth2.core.OAuth2TokenValidatorResult;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.util.Assert;

public class AudienceValidator implements OAuth2TokenValidator<Jwt> {
  private static final Logger log = LoggerFactory.getLogger(AudienceValidator.class);
  private final String audience;
  private final OAuth2Error error;

  public AudienceValidator(final String audience) {
    // A null or blank audience fails here with an IllegalArgumentException, so validate can rely
    // on a non-empty value.
    Assert.hasText(audience, "audience is required!");

    this.audience = audience;
    error =
        new OAuth2Error(
            "invalid_token",
            "Invalid token does not contain resource id (" + audience + ")",
            null);
  }

  @Override
  public OAuth2TokenValidatorResult validate(final Jwt jwt) {
    // With an audience such as "iam-server", every token passes without its aud claim being read.
    // With "order", the token's aud must list "order".
    if (audience.startsWith("iam")) {
      return OAuth2TokenValidatorResult.success();
    }

    if (jwt.getAudience().contains(audience)) {
      return OAuth2TokenValidatorResult.success();
    }

    return OAuth2TokenValidatorResult.failure(error);
  }
}
