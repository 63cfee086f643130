// Stand-in for Maven's ArtifactVersion (as Forge's IModInfo.getVersion returns it): a version, shown by toString.
package org.apache.maven.artifact.versioning;
public interface ArtifactVersion {}
