// Stand-in for Mojang's DefaultVertexFormat: the named formats the mod builds with.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat f_85814_ = new VertexFormat("position");
    public static final VertexFormat f_85815_ = new VertexFormat("position_color");
    public static final VertexFormat f_85817_ = new VertexFormat("position_tex");
    public static final VertexFormat f_85819_ = new VertexFormat("position_color_tex");
    public static final VertexFormat f_85812_ = new VertexFormat("new_entity");
}
